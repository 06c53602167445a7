/*
 * Holds one user's phone number, clid, apiKey, pin, imei, SIM serial and active flag as a
 * process-wide shared instance, and carries that data between Android components as a Parcelable.
 * The argument form of getInstance builds the shared object only when none exists, and setInstance
 * replaces it outright. writeToParcel packs the fields into a seven-string array in a fixed order,
 * and the Parcel constructor reads them back by index, so the two must change together.
 */
package lorbenix.alpha.cabinavirtual.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;

public class User implements Comparable<Calendar>, Serializable, Parcelable {

	/**
	 * Shared instance; stays null until the first getInstance or setInstance call.
	 */
	private static User singleInstance;

	private String userTlf;
	private String clid;
	private String apiKey;
	private String pin;
	private String imei;
	private String securityPin;
	private String simSerial;
	
	private boolean isActive;

	private User (){}

	private User(String userTlf, String clid, String apiKey, String pin, String imei, String simSerial, boolean isActive) {
		this.userTlf=userTlf;
		this.clid=clid;
		this.apiKey=apiKey;
		this.pin=pin;
		this.imei=imei;
		this.simSerial=simSerial;
		this.isActive=isActive;
	}

	/**
	 * The arguments are used only when no instance exists yet; on any later call they are ignored
	 * and the existing object is returned unchanged.
	 */
	public static User getInstance(String userTlf, String clid, String apiKey, String pin, String imei, String simSerial, boolean isActive) {
		if (singleInstance == null)
			singleInstance = new User(userTlf, clid, apiKey, pin, imei, simSerial, isActive);
		return singleInstance;
	}

	/**
	 * Creates a User with all strings null and isActive false when no instance exists yet.
	 */
	public static User getInstance() {
		if (singleInstance == null)
			singleInstance = new User();
		return singleInstance;
	}
	
	/**
	 * Indexes 0 to 6 must match the order used in writeToParcel; securityPin is not in the array,
	 * so it stays null here.
	 */
	public User (Parcel in){
	    String[] data = new String[7];

	    in.readStringArray(data);
	    this.userTlf=data[0];
	    this.clid=data[1];
	    this.apiKey=data[2];
	    this.pin=data[3];
	    this.imei=data[4];
	    this.simSerial=data[5];
	    // Index 6 holds the flag as text: "true" (any case) gives true, and anything else gives
	    // false.
	    this.isActive=Boolean.parseBoolean(data[6]);
	}

	/**
	 * Android uses this creator to rebuild a User from a Parcel.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Replaces the shared instance without checks; passing null makes the next getInstance call
	 * build a fresh one.
	 */
	public static void setInstance(User user) {
		singleInstance = user;
	}

	/**
	 * @return the userTlf
	 */
	public String getUserTlf() {
		return userTlf;
	}


	/**
	 * @param userTlf the userTlf to set
	 */
	public void setUserTlf(String userTlf) {
		this.userTlf = userTlf;
	}


	/**
	 * @return the apiKey
	 */
	public String getApiKey() {
		return apiKey;
	}


	/**
	 * @param apiKey the apiKey to set
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}


	/**
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}


	/**
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}


	/**
	 * @return the isActive
	 */
	public boolean isActive() {
		return isActive;
	}


	/**
	 * @param isActive the isActive to set
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	public int compareTo(Calendar lastUdate) {
		// Returns 0 for every Calendar argument, whatever its value.
		return 0;
	}

	public String getClid(){
		return this.clid;
	}

	public void setClid(String clid){
		this.clid=clid;
	}

	/**
	 * Casts the argument to User and compares clid, pin, userTlf and imei in that order, stopping
	 * at the first mismatch; apiKey, simSerial, securityPin and isActive do not affect the result.
	 */
	@Override
	public boolean equals(Object anotherUser){
		if(!(this.getClid().equals(((User)anotherUser).getClid())))
			return false;
		else if(!(this.getPin().equals(((User)anotherUser).getPin())))
			return false;
		else if (!(this.getUserTlf().equals(((User)anotherUser).getUserTlf())))
			return false;
		else
			return this.getImei().equals(((User)anotherUser).getImei());
	}

	/**
	 * @return the imei
	 */
	public String getImei() {
		return imei;
	}


	/**
	 * @param imei the imei to set
	 */
	public void setImei(String imei) {
		this.imei = imei;
	}


	/**
	 * @return the securityPin
	 */
	public String getSecurityPin() {
		return securityPin;
	}


	/**
	 * @param securityPin the securityPin to set
	 */
	public void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}


	public String getSimSerial() {
		return simSerial;
	}


	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// isActive+"" turns the flag into "true" or "false" so that it fits in the string array.
		dest.writeStringArray(new String[] {this.userTlf,
                										this.clid,
                										this.apiKey,
                										this.pin,
                										this.imei,
                										this.simSerial,
                										this.isActive+""});
	}
	
}
