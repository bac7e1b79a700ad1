/*
 * Gson helpers: the Unexpose marker and the exclusion strategy that drops marked fields.
 */
package fr.cylaria.launcher.utils.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class GsonUtils {

    /**
     * Leaves out of serialization the fields marked {@link Unexpose}; they are still read.
     */
    public static final ExclusionStrategy unexposeExclusion = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            // The check is per field, so one marker on a field hides just that field.
            return field.getAnnotation(Unexpose.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Whole classes are never skipped.
            return false;
        }
    };

    private GsonUtils() {
    }

    /**
     * Runtime retention is needed, otherwise getAnnotation could not see the marker while Gson
     * runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Unexpose {
    }
}
