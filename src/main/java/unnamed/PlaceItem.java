/*
 * The public fields are read directly, as PlaceAdapter reads description; only searchDetail goes
 * through accessors, and it stays null until set.
 */
package unnamed;

/**
 * One autocomplete suggestion. A suggestion with a placeId needs a detail lookup; one without it
 * carries its place in searchDetail.
 */
public class PlaceItem {

    public String placeId;
    public String description;
    private Address searchDetail;

    public Address getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(Address searchDetail) {
        this.searchDetail = searchDetail;
    }
}
