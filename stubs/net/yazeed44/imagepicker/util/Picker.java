// Stand-in for the yazeed44 MultiImagePicker library (not served here): picks images through the system picker.
package net.yazeed44.imagepicker.util;

import android.content.Context;
import android.content.Intent;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.util.ArrayList;

public class Picker {

    public enum PickMode {SINGLE_IMAGE, MULTIPLE_IMAGES}

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    private final Builder builder;

    private Picker(Builder builder) {
        this.builder = builder;
    }

    public void startActivity() {
        PickerActivity.listener = builder.listener;  // same process: handed over directly
        builder.context.startActivity(new Intent(builder.context, PickerActivity.class)
                .putExtra(PickerActivity.EXTRA_MULTIPLE, builder.pickMode == PickMode.MULTIPLE_IMAGES));
    }

    public static class Builder {
        final Context context;
        final PickListener listener;
        PickMode pickMode;

        /** The theme is not needed: the picking screen is the system's. */
        public Builder(Context context, PickListener listener, int themeResId) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setPickMode(PickMode pickMode) {
            this.pickMode = pickMode;
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
