/*
 * Gson adapter that writes a Date as its epoch milliseconds number and reads it back, with JSON
 * null mapped to null in both directions.
 */
package com.bramero.olivacardusers.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Dates travel as epoch milliseconds between the app and its server.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

	@Override
	public void write(JsonWriter out, Date date) throws IOException {
		if (date == null) {
			out.nullValue();
		} else {
			out.value(date.getTime());
		}
	}

	@Override
	public Date read(JsonReader in) throws IOException {
		// The null token must be consumed with nextNull, or the reader stays on it; a value
		// nextLong cannot read as a long makes it throw.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return new Date(in.nextLong());
	}
}
