/*
 * Gson adapter that reads a boolean from a JSON boolean, number or string, and writes it back as a
 * plain JSON boolean, keeping null as null.
 */
package com.ixlevia.network.common;

import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 根据Json解析需求将0、1或"true"、"false"转换为boolean值
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    public BooleanTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken peek = in.peek();
        switch (peek) {
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any nonzero integer is true, e.g. 2 gives true and 0 gives false.
                return in.nextInt() != 0;
            case STRING:
                return parseBoolean(in.nextString());
            case NULL:
                in.nextNull();
                return null;
            default:
                throw new JsonParseException("Expected BOOLEAN or NUMBER but was " + peek);
        }
    }

    public static boolean parseBoolean(String value) {
        // Null or empty gives false, as do "0" and "false" in any case; any other text, e.g. "yes"
        // or "1", gives true.
        return !TextUtils.isEmpty(value) && (value.equalsIgnoreCase("true") || !value.equals("0") && !value.equalsIgnoreCase("false"));
    }
}
