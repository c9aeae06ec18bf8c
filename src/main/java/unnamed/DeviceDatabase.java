/*
 * Keeps the app's device settings in an SQLite table named device and treats it as holding one
 * row: server addresses, fleet and vehicle data, login details, hardware pairing, the map token
 * and reminder flags. Each writer fills a ContentValues with its columns and updates every row
 * with no where clause. It inserts a new row only when that update changed nothing. Each reader
 * selects its columns, looks only at the first row, and returns a default when the table is empty
 * or the value is blank. The shared tableSchema string drives both the first table creation and
 * the rebuild done on any version change.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

public class DeviceDatabase extends SQLiteOpenHelper {
	/**
	 * Assigned by the constructor, not by getInstance, so the most recently constructed helper
	 * becomes the shared one.
	 */
	private static DeviceDatabase instance;
	private final String serverColumn = "server";
	private final String serverLocationColumn = "server_location";
	private final String serverImageColumn = "server_image";
	private final String remindedColumn = "remided";
	private final String appVersionRemindedColumn = "app_rv_rm";
	private final String fleetIdColumn = "fleetId";
	private final String vehicleIdColumn = "vehicle_id";
	private final String vehicleTypeColumn = "vehicle_type";
	private final String plateNumberColumn = "plate_numer";
	private final String vehicleNumberColumn = "vehicle_numer";
	private final String phoneNumberColumn = "phone_number";
	private final String userNameColumn = "userName";
	private final String countryColumn = "country";
	private final String switchStatusColumn = "swStatus";
	private final String hwAddressColumn = "hw_address";
	private final String hwTypeColumn = "hw_type";
	private final String centrodyneTypeColumn = "hw_centrodyne";
	/**
	 * Writers store 1 for required and -1 for not required, so a stored 0 means never set;
	 * addPasswordToggleSetting leaves 0 alone and isPasswordRequire reads it as false.
	 */
	private final String passwordSettingColumn = "p_setting";
	private final String smsVerifyColumn = "p_verify";
	private final String regByColumn = "p_reg_by";
	/**
	 * Holds the string returned by CryptoUtils.encrypt; getPass passes it back through
	 * CryptoUtils.decrypt.
	 */
	private final String passwordColumn = "mk";
	private final String tokenMapColumn = "tokenMapProvider";
	/**
	 * Holds the System.currentTimeMillis() moment the map token was saved, not an expiry moment;
	 * isTokenExpired measures the token's age from it.
	 */
	private final String expiredTokenColumn = "expiredToken";
	/**
	 * Only the two addTestingInfo overloads write this, always as 1; getServer and
	 * getServerLocation ignore the stored addresses unless it reads 1.
	 */
	private final String changeFlagColumn = "isChange";
	private final String sosNumberColumn = "SOSNumber";
	/**
	 * Has no primary key or constraints. onCreate builds the table from this list, and onUpgrade
	 * and onDowngrade rebuild it, so a column added here appears only on a first install or after
	 * a version change.
	 */
	private  String tableSchema = serverColumn + " TEXT, "
			+ serverImageColumn + " TEXT, "
			+ remindedColumn + " INTEGER, "
			+ appVersionRemindedColumn + " TEXT, "
			+ plateNumberColumn + " TEXT, "
			+ vehicleIdColumn + " TEXT, "
			+ vehicleTypeColumn + " TEXT, "
			+ fleetIdColumn + " TEXT, "
			+ expiredTokenColumn + " LONG, "
			+ userNameColumn + " TEXT, " 
			+ phoneNumberColumn + " TEXT, "
			+ countryColumn  + " TEXT, "
			+ hwAddressColumn + " TEXT, "
			+ changeFlagColumn  + " INTEGER, "
			+ centrodyneTypeColumn  + " INTEGER, "
			+ hwTypeColumn  + " INTEGER, "
			+ tokenMapColumn  + " TEXT, "
			+ passwordSettingColumn  + " INTEGER, "
			+ sosNumberColumn + " TEXT, "
			+ regByColumn + " INTEGER, "
			+ smsVerifyColumn + " INTEGER, "
			+ switchStatusColumn + " INTEGER, "
			+ passwordColumn + " TEXT,"
			+ vehicleNumberColumn + " TEXT,"
			+ serverLocationColumn + " TEXT";

	public DeviceDatabase(Context context) {
		// SQLiteOpenHelper compares this version number with the one stored in the file; any
		// difference calls onUpgrade or onDowngrade on first open.
		super(context, "device.db", null, 462400);
		instance = this;
	}
	
	/**
	 * When no helper exists yet, the new one's constructor fills the static field, so later calls
	 * return it and ignore their context argument.
	 */
	public static synchronized DeviceDatabase getInstance(Context context){
		if(instance == null){
			return new DeviceDatabase(context);
		}
		else
			return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + "device" + "("
				+ tableSchema + ")";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the columns named in this list are copied, so every other column of the rebuilt
		// table starts as NULL in the copied rows.
		List<String> columns = SchemaUtils.getColumnNames(db, "device", tableSchema);
		String cols = TextUtils.join(", ", columns);

		// Renaming first keeps the old rows while a table with the current schema is created under
		// the original name.
		db.execSQL("ALTER TABLE " + "device" + " RENAME TO device_backup");

		String updatedTableCreateSql = "CREATE TABLE " + "device" + "(" + tableSchema + ")";
		db.execSQL(updatedTableCreateSql);

		// Copy the data
		db.execSQL(String.format("INSERT INTO %s(%s) SELECT %s FROM device_backup", "device", cols, cols));
		// Runs last, so the old rows are removed only after the INSERT has copied them.
		db.execSQL("DROP TABLE device_backup");
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Performs the same rebuild as onUpgrade, so opening with a lower version keeps the rows
		// instead of failing as the default SQLiteOpenHelper.onDowngrade does.
		List<String> columns = SchemaUtils.getColumnNames(db, "device", tableSchema);
		String cols = TextUtils.join(", ", columns);

		db.execSQL("ALTER TABLE " + "device" + " RENAME TO device_backup");

		String updatedTableCreateSql = "CREATE TABLE " + "device" + "(" + tableSchema + ")";
		db.execSQL(updatedTableCreateSql);

		// Copy the data
		db.execSQL(String.format("INSERT INTO %s(%s) SELECT %s FROM device_backup", "device", cols, cols));
		db.execSQL("DROP TABLE device_backup");
	}
	
	public void addSOSNumber(String number){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(sosNumberColumn, number);
		// With a null where clause every row is updated; the insert runs only on an empty table,
		// so the first write of any setting creates the row.
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * Returns null when the table is empty.
	 */
	public synchronized String getSOSNumber(){
		String result = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + sosNumberColumn + " from device", null);
		if(cursor.moveToFirst())
			result = cursor.getString(0);
		cursor.close();
		return result;
	}
	
	public String getServer(){
		// Example: after addFleetCode on an empty table, the row holds the default address but
		// isChange is not 1, so the default is returned; after addTestingInfo(s, loc), s is
		// returned unless it is empty.
		String result = "https://dispatch.example:443";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + serverColumn + "," + changeFlagColumn + " from device", null);
		if(cursor.moveToFirst()){
			int isChange = cursor.getInt(1);
			if(isChange == 1)
				result  = cursor.getString(0);
		}
		cursor.close();
		// This also covers a stored null or empty address when isChange is 1.
		if(TextUtils.isEmpty(result))
			result = "https://dispatch.example:443";
		return result;
	}

	/**
	 * Follows the same rule as getServer: the stored address counts only when isChange is 1 and it
	 * is non-empty.
	 */
	public String getServerLocation(){
		String result = "https://maps.example:443";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + serverLocationColumn + "," + changeFlagColumn + " from device", null);
		if(cursor.moveToFirst()){
			int isChange = cursor.getInt(1);
			if(isChange == 1)
				result  = cursor.getString(0);
		}
		cursor.close();
		if(TextUtils.isEmpty(result))
			result = "https://maps.example:443";
		return result;
	}
	
	/**
	 * Needs no change flag: a non-empty image address written by addPasswordSettingAndImageUrl is
	 * used as is, and otherwise the dispatch address is the fallback.
	 */
	public synchronized String getImageUrl(){
		String result = "https://dispatch.example:443";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + serverImageColumn + " from device", null);
		if(cursor.moveToFirst())
			result  = cursor.getString(0);
		cursor.close();
		if(TextUtils.isEmpty(result))
			result = "https://dispatch.example:443";
		return result;
	}
	
	public void setAppUpdateReminded(){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(remindedColumn, 1);
		// The fixed version string is stored beside the flag, and isUpdateAppReminded requires the
		// same string, so changing the string here makes an earlier reminder count as unset.
		values.put(appVersionRemindedColumn, "4.6.2600");
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0){
			// Only a newly inserted row gets the default server; updates never touch that column
			// here.
			values.put(serverColumn, "https://dispatch.example:443");
			db.insert("device", null, values);
		}
	}
	
	public boolean isUpdateAppReminded(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + remindedColumn + ", " + appVersionRemindedColumn + " from device", null);
		boolean reminded = false;
		if(cursor.moveToFirst())
			reminded = cursor.getInt(0) == 1;
		// Both must hold: the flag equals 1 and the stored version equals the same fixed string.
		if(reminded)
			reminded = cursor.getString(1).equals("4.6.2600");
		cursor.close();
		return reminded;
	}
	
	public String getFleetId(){
		// Returns an empty string rather than null, both for an empty table and for a blank stored
		// value.
		String result = "";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + fleetIdColumn + " from device", null);
		if(cursor.moveToFirst())
			result  = cursor.getString(0);
		cursor.close();
		if(TextUtils.isEmpty(result))
			result = "";
		return result;
	}
	
	public boolean isPasswordRequire(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + passwordSettingColumn + " from device", null);
		boolean isRequire = false;
		if(cursor.moveToFirst())
			isRequire  = cursor.getInt(0) > 0;
		cursor.close();
		return isRequire;
	}
	
	public boolean isSMSVerifyPass(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + smsVerifyColumn + " from device", null);
		// Reads the 1 / -1 value written by addSMSVerify or addFleetCodeAndPasswordSetting, so
		// only 1 or any other positive value counts as passed.
		boolean isRequire = false;
		if(cursor.moveToFirst())
			isRequire  = cursor.getInt(0) > 0;
		cursor.close();
		return isRequire;
	}
	
	public int getRegBy(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + regByColumn + " from device", null);
		// Returns -1 when the table has no row, so callers can tell that apart from any stored
		// value.
		int by = -1;
		if(cursor.moveToFirst())
			by  = cursor.getInt(0);
		cursor.close();
		return by;
	}
	
	public int getSwitchStt(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + switchStatusColumn + " from device", null);
		// Returns 0 when the table has no row.
		int switchStatus = 0;
		if(cursor.moveToFirst())
			switchStatus  = cursor.getInt(0);
		cursor.close();
		return switchStatus;
	}
	
	public int getCentrodyneType(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + centrodyneTypeColumn + " from device", null);
		int centrodyne = 0;
		if(cursor.moveToFirst())
			centrodyne  = cursor.getInt(0);
		cursor.close();
		return centrodyne;
	}
	
	public void addCentrodyneType(int type){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(centrodyneTypeColumn, type);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * Setting isChange to 1 makes getServer and getServerLocation return these addresses instead
	 * of the defaults. The password flag uses the same 1 / -1 encoding as addPasswordSetting.
	 */
	public void addTestingInfo(String server, String fleetId, int swStt, boolean isRequire, String serverLocation){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(serverColumn, server);
		values.put(changeFlagColumn, 1);
		values.put(fleetIdColumn, fleetId);
		values.put(switchStatusColumn, swStt);
		values.put(passwordSettingColumn, isRequire ? 1 : -1);
		values.put(serverLocationColumn, serverLocation);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * Changes only the two addresses and the change flag; fleet, switch and password columns keep
	 * their values.
	 */
	public void addTestingInfo(String server, String serverLocation){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(serverColumn, server);
		values.put(changeFlagColumn, 1);
		values.put(serverLocationColumn, serverLocation);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * An insert here also stores the default server, but because isChange stays unset, getServer
	 * still returns its own default.
	 */
	public void addFleetCode(String fleetCode){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(fleetIdColumn, fleetCode);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0) {
			values.put(serverColumn, "https://dispatch.example:443");
			db.insert("device", null, values);
		}
	}
	
	/**
	 * Both booleans are stored as 1 or -1, matching addPasswordSetting and addSMSVerify.
	 */
	public void addFleetCodeAndPasswordSetting(String fleetCode, boolean isRequire, boolean isVerify){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(fleetIdColumn, fleetCode);
		values.put(passwordSettingColumn, isRequire ? 1 : -1);
		values.put(smsVerifyColumn, isVerify ? 1 : -1);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0) {
			values.put(serverColumn, "https://dispatch.example:443");
			db.insert("device", null, values);
		}
	}
	
	/**
	 * Returns null when the table is empty; the token's age is checked separately by
	 * isTokenExpired.
	 */
	public synchronized String getTokenMap(){
		String token = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + tokenMapColumn + " from device", null);
		if(cursor.moveToFirst())
			token  = cursor.getString(0);
		cursor.close();
		return token;
	}
	
	public boolean isTokenExpired(){
		boolean result = true;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + expiredTokenColumn + " from device", null);
		if(cursor.moveToFirst()){
			long stored = cursor.getLong(0);
			long current = System.currentTimeMillis();
			long subtraction = current - stored;
			// 10*60*60*1000 = 36,000,000 ms. For example, a token saved at 1,000,000 counts as
			// expired once currentTimeMillis passes 37,000,000. With no row, the result stays
			// true.
			result = subtraction > 10*60*60*1000; //10 hours
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Slot 0 is the server, 1 the fleet id and 2 the location server. Each slot keeps its default
	 * unless the stored value is non-empty. Unlike getServer, this ignores isChange.
	 */
	public String[] getTestingInfo(){
		String[] result = {
				"https://dispatch.example:443",
				"",
				"https://maps.example:443"
		};
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + serverColumn + ", " + fleetIdColumn + ", " + serverLocationColumn
				+ " from device", null);
		if(cursor.moveToFirst()){
			if(!TextUtils.isEmpty(cursor.getString(0)))
				result[0]  = cursor.getString(0);
			if(!TextUtils.isEmpty(cursor.getString(1)))
				result[1]  = cursor.getString(1);
			if(!TextUtils.isEmpty(cursor.getString(2)))
				result[2]  = cursor.getString(2);
		}
		cursor.close();
		return result;
	}
	
	public void addPhoneNumberAndCountry(String phoneNumber, String country, String pass){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(phoneNumberColumn, phoneNumber);
		values.put(countryColumn, country);
		// The password passes through CryptoUtils.encrypt before storage; getPass reverses it with
		// CryptoUtils.decrypt.
		values.put(passwordColumn, CryptoUtils.encrypt(pass));
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * Stores the user name with the password in the same encoded form as addPhoneNumberAndCountry,
	 * replacing any earlier password.
	 */
	public void addUserName(String userName, String pass){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(userNameColumn, userName);
		values.put(passwordColumn, CryptoUtils.encrypt(pass));
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * Replaces only the stored password and leaves the user name, phone number and country as they
	 * are.
	 */
	public void editPassword(String pass){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(passwordColumn,CryptoUtils.encrypt(pass));
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * Returns null when the table is empty; otherwise it returns the decrypt result of the first
	 * row's stored value.
	 */
	public String getPass(){
		String pass = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + passwordColumn + " from device", null);
		if(cursor.moveToFirst())
			pass  = CryptoUtils.decrypt(cursor.getString(0));
		cursor.close();
		return pass;
	}
	
	public void addHWAddress(String hwAddress, boolean isPulsar){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(hwAddressColumn, hwAddress);
		// Stored as 1 or 0, and isHWPulsar reads it back with a > 0 test.
		values.put(hwTypeColumn, isPulsar ? 1 : 0);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	public String getHWAddress(){
		String address = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + hwAddressColumn + " from device", null);
		if(cursor.moveToFirst())
			address  = cursor.getString(0);
		cursor.close();
		return address;
	}
	
	public boolean isHWPulsar(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + hwTypeColumn + " from device", null);
		boolean isPulsar = false;
		if(cursor.moveToFirst())
			isPulsar  = cursor.getInt(0) > 0;
		cursor.close();
		return isPulsar;
	}
	
	/**
	 * getVhcId goes into vehicleNumberColumn, which getVehicle reads back as the fourth
	 * VehicleInfo argument.
	 */
	public void addVehicle(VehicleInfo vehicleInfo){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(plateNumberColumn, vehicleInfo.getPlateNumber());
		values.put(vehicleIdColumn, vehicleInfo.getVehicleId());
		values.put(vehicleTypeColumn, vehicleInfo.getType());
		values.put(vehicleNumberColumn, vehicleInfo.getVhcId());
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0)
			db.insert("device", null, values);
	}
	
	/**
	 * Returns null when the table is empty; otherwise returns a two-element array of phone number
	 * then country.
	 */
	public String[] getPhoneNumberAndCountry(){
		SQLiteDatabase db = getReadableDatabase();
		String[] result = null;
		Cursor cursor = db.rawQuery("select " + phoneNumberColumn + "," + countryColumn + " from device", null);
		String phoneNumber = null, country = null;
		if(cursor.moveToFirst()){
			phoneNumber = cursor.getString(0);
			country = cursor.getString(1);
			result = new String[2];
			result[0] = phoneNumber;
			result[1] = country;
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns an empty string only when the table has no row.
	 */
	public String getUserName(){
		SQLiteDatabase db = getReadableDatabase();
		String result = "";
		Cursor cursor = db.rawQuery("select " + userNameColumn + " from device", null);
		if(cursor.moveToFirst()){
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	public VehicleInfo getVehicle(){
		VehicleInfo result = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + vehicleTypeColumn + "," + vehicleIdColumn + "," + plateNumberColumn + "," + vehicleNumberColumn + " from device", null);
		if(cursor.moveToFirst()){
			String type = cursor.getString(0);
			String vehicleId = cursor.getString(1);
			String plateNumer = cursor.getString(2);
			String vehicleNum = cursor.getString(3);
			// The constructor arguments are type, id, plate and number, matching select positions
			// 0 to 3.
			result = new VehicleInfo(type, vehicleId, plateNumer, vehicleNum);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Writes 1 or -1, never 0, so addPasswordToggleSetting can flip the value afterwards.
	 */
	public void addPasswordSetting(boolean isRequire){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(passwordSettingColumn, isRequire ? 1 : -1);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0) {
			values.put(serverColumn, "https://dispatch.example:443");
			db.insert("device", null, values);
		}
	}
	
	public void addSMSVerify(boolean isRequire){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(smsVerifyColumn, isRequire ? 1 : -1);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0) {
			values.put(serverColumn, "https://dispatch.example:443");
			db.insert("device", null, values);
		}
	}
	
	/**
	 * The integer is stored as given; getRegBy returns it, or -1 when no row exists.
	 */
	public void addRegBy(int regBy){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(regByColumn, regBy);
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0) {
			values.put(serverColumn, "https://dispatch.example:443");
			db.insert("device", null, values);
		}
	}
	
	/**
	 * Reads through the writable handle because it may update the row. Any positive value becomes
	 * -1 and any negative value becomes 1. A 0 setting or an empty table is left alone, so the
	 * toggle acts only after a writer has stored 1 or -1.
	 */
	public void addPasswordToggleSetting(){
		SQLiteDatabase db = getWritableDatabase();
		String sql = "select " + passwordSettingColumn + " from device";
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			int setting = cursor.getInt(0);
			if(setting != 0){
				ContentValues values = new ContentValues();

				if (setting > 0) {
					values.put(passwordSettingColumn, -1);
				} else
					values.put(passwordSettingColumn, 1);
				db.update("device", values, null, null);
			}
		}
		cursor.close();
	}
	
	public void addPasswordSettingAndImageUrl(String imgUrl, boolean isRequire, String tokenMap){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(passwordSettingColumn, isRequire ? 1 : -1);
		values.put(serverImageColumn, imgUrl);
		values.put(tokenMapColumn, tokenMap);
		// Saving the token also stamps the save time, which restarts the 10-hour window that
		// isTokenExpired checks.
		values.put(expiredTokenColumn, System.currentTimeMillis());
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0) {
			values.put(serverColumn, "https://dispatch.example:443");
			db.insert("device", null, values);
		}
	}
	
	/**
	 * Stores the same token and timestamp pair as addPasswordSettingAndImageUrl, but an insert
	 * here adds no default server.
	 */
	public void addMapToken(String token){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(tokenMapColumn, token);
		values.put(expiredTokenColumn, System.currentTimeMillis());
		int rowAffected = db.update("device", values, null, null);
		if(rowAffected == 0) {
			db.insert("device", null, values);
		}
	}
}
