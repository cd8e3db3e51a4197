/*
 * Holds a venue type id and name, parsed from v_type_id and type or made through the nested
 * Builder; equality and hashing use only the type id.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public final class VenueTypeEntity implements WFVenueType, Serializable {
    private static final String LOG_TAG = VenueTypeEntity.class.getSimpleName();

    @SerializedName("v_type_id")
    public long typeId;
    @SerializedName("type")
    public String name;

    public VenueTypeEntity() {
    }

    private VenueTypeEntity(VenueTypeEntity other) {
        typeId = other.typeId;
        name = other.name;
    }

    public final long getTypeId() {
        return typeId;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final boolean equals(Object other) {
        return other == this || (other instanceof VenueTypeEntity && typeId == ((VenueTypeEntity) other).typeId);
    }

    @Override
    public final int hashCode() {
        // The cast keeps the low 32 bits of the id; equal ids always give equal hashes.
        return (int) typeId;
    }

    @SuppressWarnings("WeakerAccess")
    public final static class Builder {
        public final VenueTypeEntity entity = new VenueTypeEntity();

        /**
         * Defaults are -1 and an empty name; set the public entity fields before build(), which
         * returns a copy.
         */
        public Builder() {
            entity.typeId = -1;
            entity.name = "";
        }

        public final VenueTypeEntity build() {
            return new VenueTypeEntity(entity);
        }
    }
}
