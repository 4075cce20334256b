/*
 * Package-private helpers for the temperature sensor code: number and date parsing that returns
 * empty optionals instead of throwing, copy-based list edits, line splitting, array comparison and
 * a background-then-post task runner.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;

class Tools {

    private static final String TAG = Tools.class.getSimpleName();

    private Tools() {}

    static OptionalLong parseLong(String text) {
        try {
            // Full-width minus is turned into ASCII first, so "－12" parses as -12; unparsable text
            // gives an empty result.
            return OptionalLong.of(Long.parseLong(text.replace('－', '-')));
        } catch (NumberFormatException eX) {
            return OptionalLong.empty();
        }
    }

    static OptionalDouble parseDouble(String text) {
        try {
            // Also maps the full-width point, so "－1．5" becomes -1.5.
            return OptionalDouble.of(Double.parseDouble(
                    text.replace('－', '-').replace('．', '.')));
        } catch (NumberFormatException eX) {
            return OptionalDouble.empty();
        }
    }

    static Optional<Date> parseDate(String text, String format) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
        try {
            return Optional.ofNullable(sdf.parse(text));
        } catch (ParseException eX) {
            return Optional.empty();
        }
    }

    static String format(Date date, String format) {
        return new SimpleDateFormat(format, Locale.JAPAN).format(date);
    }

    static <T> List<T> createAddedList(List<T> list, T element) {
        // Returns a new list and leaves the input untouched, which lets TempSensorManager swap its
        // listener list instead of mutating it.
        List<T> result = new ArrayList<>(list);
        result.add(element);
        return result;
    }

    static <T> List<T> createRemovedList(List<T> list, T element) {
        List<T> result = new ArrayList<>(list);
        // Removes only the first equal element, if any.
        result.remove(element);
        return result;
    }

    static Iterable<String> eachLines(String lines) {
        // Null or empty text yields no lines.
        if (TextUtils.isEmpty(lines)) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        BufferedReader br = new BufferedReader(new StringReader(lines));
        try {
            while (true) {
                // readLine drops line terminators, so \n, \r and \r\n all end a line.
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                result.add(line);
            }
        } catch (IOException eX) {
            Log.w(TAG, eX.getMessage());
        }
        return result;
    }

    static boolean equals(Object[] source, Object[] target) {
        // Arrays of different length are unequal without looking at elements.
        if (source.length != target.length) {
            return false;
        }
        for (int i = 0; i < source.length; ++i) {
            // Elements are compared with equals, position by position.
            if (!source[i].equals(target[i])) {
                return false;
            }
        }
        return true;
    }

    static void async(Runnable background, Runnable post) {
        // background runs on a worker thread; post runs on the main thread, and only after
        // background returns normally.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                background.run();
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                post.run();
            }
        }.execute();
    }
}
