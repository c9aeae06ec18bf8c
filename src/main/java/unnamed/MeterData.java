/*
 * Mutable holder filled through its setters. Every field starts at zero, so a reading whose status
 * was never set reports 0, the unknown status. Nothing checks that carStatus is one of the listed
 * codes.
 */
package unnamed;

/**
 * A meter reading: fare, extras and distance, and the car status it implies (3 hired, 4 time off,
 * 5 vacant, 0 unknown).
 */
public class MeterData {
    private double money;
    private double extra;
    private double distance;
    private int carStatus;

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getExtra() {
        return extra;
    }

    public void setExtra(double extra) {
        this.extra = extra;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(int carStatus) {
        this.carStatus = carStatus;
    }
}
