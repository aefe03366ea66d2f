package com.draratix.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a virtual reward.
 *
 */
public class DraraTixReward implements Parcelable
{

	/**
	 * Android finds this field by the exact name CREATOR when unparceling, so it must stay public,
	 * static and keep its name.
	 */
	public static final Creator<DraraTixReward> CREATOR = new Creator<DraraTixReward>() {
	    public DraraTixReward createFromParcel(Parcel source) {
	        return new DraraTixReward(source);
	    }

	    // Slots start as null; the caller fills them.
	    public DraraTixReward[] newArray(int size) {
	        return new DraraTixReward[size];
	    }
	};

	/**
	 * The ID of this reward.
	 */
	private int rewardId;
	/**
	 * The value of the reward, in dollar amount.
	 */
	private float valueInDollars;
	/**
	 * The maximum quantity of this reward.
	 */
	private int maxQuanity;
	/**
	 * The user-friendly name of this reward.
	 */
	private String title;
	/**
	 * The icon to use with this reward.
	 */
	private int drawable;


    /**
     * Constructor to create a new reward object.
     *
     * @param rewardId Unique ID of the reward
     * @param dollars The value in dollars
     * @param maxQuantity The maximum quantity
     * @param title The title of the reward.
     * @param drawable The icon to use with the reward.
     */
    public DraraTixReward (int rewardId, float dollars, int maxQuantity, String title, int drawable)
    {
        this.rewardId = rewardId;
        this.valueInDollars = dollars;
        this.maxQuanity = maxQuantity;
        this.title = title;
        this.drawable = drawable;
    }

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	public int getDrawable() {
		return drawable;
	}

	public int getMaxQuanity() {
		return maxQuanity;
	}

	public int getRewardId() {
		return rewardId;
	}

	public String getTitle() {
		return title;
	}

	public float getValueInDollars() {
		return valueInDollars;
	}

	/**
	 * Set the drawable to use for the reward.
	 * @param drawable The icon to use with the reward.
	 */
	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	public void setMaxQuanity(int maxQuanity) {
		this.maxQuanity = maxQuanity;
	}

	public void setRewardId(int rewardId) {
		this.rewardId = rewardId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValueInDollars(float valueInDollars) {
		this.valueInDollars = valueInDollars;
	}


	/********************************************************************************
	 * IMPLEMENTATION FOR PARCELABLE                                                                *
	 ********************************************************************************/

	private DraraTixReward(Parcel in) {
		// Fields are read in the same order writeToParcel writes them (int, float, int, string, int).
		// Any change to the order on one side must be made on the other too.
		this.rewardId = in.readInt();
		this.valueInDollars = in.readFloat();
		this.maxQuanity = in.readInt();
		this.title = in.readString();
		this.drawable = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rewardId);
		dest.writeFloat(valueInDollars);
		dest.writeInt(maxQuanity);
		dest.writeString(title);
		dest.writeInt(drawable);
	}
}
