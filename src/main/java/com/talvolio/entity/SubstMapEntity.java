package com.talvolio.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 地图上的电站点。Parsed by fastjson (public no-arg constructor and setters) and passed in a
 * Bundle as a Parcelable. The coordinates stay null when the server leaves them out.
 */
public class SubstMapEntity implements Parcelable {
    private int substId;
    private Double latitude;
    private Double longitude;

    public SubstMapEntity() {
    }

    protected SubstMapEntity(Parcel in) {
        substId = in.readInt();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
    }

    public static final Creator<SubstMapEntity> CREATOR = new Creator<SubstMapEntity>() {
        @Override
        public SubstMapEntity createFromParcel(Parcel in) {
            return new SubstMapEntity(in);
        }

        @Override
        public SubstMapEntity[] newArray(int size) {
            return new SubstMapEntity[size];
        }
    };

    public int getSubstId() {
        return substId;
    }

    public void setSubstId(int substId) {
        this.substId = substId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(substId);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
    }
}
