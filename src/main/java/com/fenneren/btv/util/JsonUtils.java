package com.fenneren.btv.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

/**
 * GSON utilities.  Defines our basic JSON parsing configuration.
 */
public final class JsonUtils {


    /**
     * Date type adapter.  Converts ISO date strings and epoch-second timestamps to instances of java.util.Date,
     * and writes dates as ISO date strings.
     */
    private static final class DateTypeAdapter extends TypeAdapter<Date> {
        /**
         * Reads a {@link Date} from a {@link JsonReader}.  Numbers are epoch seconds; strings are parsed
         * with the ISO date format.
         *
         * @param in - A {@link JsonReader} instance to read from.
         * @return The {@link Date} read, or null for any other token type.
         * @throws IOException - If the date string cannot be parsed.
         */
        @Override
        public Date read(JsonReader in) throws IOException {
            // Numbers are taken as epoch seconds and scaled to milliseconds, e.g. 1700000000
            // becomes 1700000000000.
            Intrinsics.checkNotNullParameter(in, "in");
            JsonToken token = in.peek();
            if (token == JsonToken.NUMBER) {
                return new Date(in.nextLong() * 1000);
            } else if (token == JsonToken.STRING) {
                try {
                    // The format comes from a ThreadLocal, so each thread parses with its own
                    // SimpleDateFormat instance.
                    SimpleDateFormat format = IsoDateFormats.getFormats().get();
                    // If no format is available for this thread, the string token is not consumed
                    // and null is returned.
                    return (format == null) ? null : format.parse(in.nextString());
                } catch (ParseException pe) {
                    // Wrapped so Gson sees the parse failure as an IO error rather than an
                    // unchecked one.
                    throw new IOException(pe);
                }
            } else {
                // Booleans, objects and arrays yield null without being consumed; nullSafe() at
                // registration already handles JSON null.
                return null;
            }
        }

        /**
         * Writes a {@link Date} to a {@link JsonWriter} as an ISO date string.
         *
         * @param out - A {@link JsonWriter} instance to write to.
         * @param value - A {@link Date} to write.
         */
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Never called with a null date, because the adapter is registered through nullSafe().
            Intrinsics.checkNotNullParameter(out, "out");
            Intrinsics.checkNotNullParameter(value, "value");
            SimpleDateFormat format = IsoDateFormats.getFormats().get();
            // Writing a null string here emits JSON null when no format is available for this
            // thread.
            out.value((format == null) ? null : format.format(value));
        }
    }


    /**
     * Field annotation that controls whether serialization and deserialization exclusion takes place.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SerializationControl {

        /**
         * Whether the field exists on a serialized object. true by default.
         */
        boolean serialize() default true;

        /**
         * Whether the field exists on a deserialized object. true by default.
         */
        boolean deserialize() default true;
    }


    /**
     * Deserialization exclusion strategy based on the {@link SerializationControl} annotation.
     * If deserialize is false, the property won't be initialized even in the json object has this property.
     */
    private static final class DeserializeExclusion implements ExclusionStrategy {

        /**
         * Only fields are filtered; no whole class is ever skipped.
         */
        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            Intrinsics.checkNotNullParameter(f, "f");
            SerializationControl control = f.getAnnotation(SerializationControl.class);
            // Fields with no annotation are always deserialized.
            return (control != null) && !control.deserialize();
        }
    }


    /**
     * Serialization exclusion strategy based on the {@link SerializationControl} annotation.
     * If serialize is false, the property won't be generated into the json object.
     */
    private static final class SerializeExclusion implements ExclusionStrategy {

        /**
         * Only fields are filtered; no whole class is ever skipped.
         */
        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            Intrinsics.checkNotNullParameter(f, "f");
            SerializationControl control = f.getAnnotation(SerializationControl.class);
            // Fields with no annotation are always serialized.
            return (control != null) && !control.serialize();
        }
    }


    /**
     * Singleton holder; the Gson itself is static and shared by all callers.
     */
    public static final JsonUtils instance = new JsonUtils();
    public static final JsonUtils Companion = instance;

    /**
     * The GSON instance for us to use.
     */
    public static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date.class, new DateTypeAdapter().nullSafe())
            .addSerializationExclusionStrategy(new SerializeExclusion())
            .addDeserializationExclusionStrategy(new DeserializeExclusion())
            .create();


    /**
     * Private so the instance field is the only instance.
     */
    private JsonUtils() {
    }

    /**
     * JSON names are snake_case: a field named startTime maps to start_time.
     */
    public static Gson getGson() {
        return gson;
    }
}
