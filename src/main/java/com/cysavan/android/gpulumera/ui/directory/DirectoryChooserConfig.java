/*
 * Immutable options passed into DirectoryChooserFragment. They are built only through the nested
 * Builder and are Serializable, so the fragment can put them in its arguments Bundle and read them
 * back when the system recreates it. The fields are package-private and are read directly by the
 * fragment.
 */
package com.cysavan.android.gpulumera.ui.directory;

import java.io.Serializable;

/**
 * Options of DirectoryChooserFragment: the name offered for a new folder, whether that name may be
 * changed, and whether a folder that can't be written may be chosen.
 */
public class DirectoryChooserConfig implements Serializable {

    /**
     * Text placed in the fragment's name field, and used as the name of any folder made through
     * the "+" entry.
     */
    final String newDirectoryName;
    /**
     * When true, the OK button returns the current folder even when File.canWrite reports false
     * for it.
     */
    final boolean allowReadOnlyDirectory;
    /**
     * Controls only whether the name field is enabled; the initial text is always
     * newDirectoryName.
     */
    final boolean allowNewDirectoryNameModification;

    private DirectoryChooserConfig(Builder builder) {
        newDirectoryName = builder.newDirectoryName;
        allowReadOnlyDirectory = builder.allowReadOnlyDirectory;
        allowNewDirectoryNameModification = builder.allowNewDirectoryNameModification;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * If nothing is set, both flags stay false: read-only folders are refused and the name is
         * fixed.
         */
        private String newDirectoryName = "";
        private boolean allowReadOnlyDirectory;
        private boolean allowNewDirectoryNameModification;

        public Builder newDirectoryName(String name) {
            newDirectoryName = name;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            allowNewDirectoryNameModification = allow;
            return this;
        }

        public DirectoryChooserConfig build() {
            // Each build copies the builder's current values, so later setter calls do not change
            // configs that were already built.
            return new DirectoryChooserConfig(this);
        }
    }
}
