/*
 * Stateless helpers that turn timestamps, durations, names and phone numbers into display or
 * lookup strings, plus Gson factories. The date helpers all go through a default-locale Calendar
 * and Android's DateFormat. normalizePhoneNumber drops an international prefix by looking it up in
 * the countryCodeLengths table through findCountryCodeLength. createCustomGson installs
 * CollectionSerializer and a snake_case naming strategy, and serializeList writes lists with that
 * Gson. The only shared state is the prefix table, which the static block fills once and later
 * code only reads.
 */
package com.cytatec.mypa.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.cytatec.mypa.R;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FormatUtils
{
    /**
     * Maps a leading prefix of one to four digits to how many digits normalizePhoneNumber cuts;
     * the value need not equal the key's length, e.g. key "2" maps to 3.
     */
    private static final Map<String, Integer> countryCodeLengths = new HashMap<String, Integer>();

    static {
        countryCodeLengths.put("1", 1);
        countryCodeLengths.put("1242", 4);
        countryCodeLengths.put("1246", 4);
        countryCodeLengths.put("1264", 4);
        countryCodeLengths.put("1268", 4);
        countryCodeLengths.put("1284", 4);
        countryCodeLengths.put("1340", 4);
        countryCodeLengths.put("1345", 4);
        countryCodeLengths.put("1441", 4);
        countryCodeLengths.put("1473", 4);
        countryCodeLengths.put("1649", 4);
        countryCodeLengths.put("1664", 4);
        countryCodeLengths.put("1670", 4);
        countryCodeLengths.put("1671", 4);
        countryCodeLengths.put("1721", 4);
        countryCodeLengths.put("1758", 4);
        countryCodeLengths.put("1767", 4);
        countryCodeLengths.put("1784", 4);
        countryCodeLengths.put("1787", 4);
        countryCodeLengths.put("1809", 4);
        countryCodeLengths.put("1829", 4);
        countryCodeLengths.put("1849", 4);
        countryCodeLengths.put("1868", 4);
        countryCodeLengths.put("1869", 4);
        countryCodeLengths.put("1876", 4);
        countryCodeLengths.put("1939", 4);
        countryCodeLengths.put("2", 3);
        countryCodeLengths.put("20", 2);
        countryCodeLengths.put("27", 2);
        countryCodeLengths.put("28", 2);
        countryCodeLengths.put("3", 2);
        countryCodeLengths.put("35", 3);
        countryCodeLengths.put("37", 3);
        countryCodeLengths.put("38", 3);
        countryCodeLengths.put("4", 2);
        countryCodeLengths.put("42", 3);
        countryCodeLengths.put("5", 2);
        countryCodeLengths.put("50", 3);
        countryCodeLengths.put("59", 3);
        countryCodeLengths.put("6", 2);
        countryCodeLengths.put("67", 3);
        countryCodeLengths.put("68", 3);
        countryCodeLengths.put("69", 3);
        countryCodeLengths.put("7", 1);
        countryCodeLengths.put("76", 2);
        countryCodeLengths.put("77", 2);
        countryCodeLengths.put("8", 2);
        countryCodeLengths.put("80", 3);
        countryCodeLengths.put("85", 3);
        countryCodeLengths.put("87", 3);
        countryCodeLengths.put("88", 3);
        countryCodeLengths.put("9", 2);
        countryCodeLengths.put("96", 3);
        countryCodeLengths.put("97", 3);
        countryCodeLengths.put("99", 3);
    }

    /**
     * Chooses the pattern by calendar day and year: the same day as now uses the today pattern,
     * the day before uses the yesterday pattern, and otherwise the current year decides between
     * the this-year and default patterns.
     */
    public static String formatRelativeDate(Context context, long timestamp) {
        Calendar origin = Calendar.getInstance(Locale.getDefault());
        origin.setTimeInMillis(timestamp);

        Calendar today = Calendar.getInstance(Locale.getDefault());
        today.setTimeInMillis(new Date().getTime());

        if (isSameDay(today, origin)) {
            return DateFormat.format(context.getString(R.string.date_format_today), origin).toString();
        }

        // Moves the copy of now back one day so the next check matches yesterday, including across
        // a month or year boundary.
        today.add(Calendar.DAY_OF_MONTH, -1);

        if (isSameDay(today, origin)) {
            return DateFormat.format(context.getString(R.string.date_format_yesterday), origin).toString();
        }

        // A fresh Calendar is needed because today was shifted back a day; on the first day of a
        // year the shifted copy would carry the previous year.
        if (getYear(Calendar.getInstance(Locale.getDefault())) == getYear(origin)) {
            return DateFormat.format(context.getString(R.string.date_format_this_year), origin).toString();
        }
        return DateFormat.format(context.getString(R.string.date_format_default), origin).toString();
    }

    /**
     * Parses with the default locale; any failure becomes an unchecked IllegalArgumentException
     * that names the input.
     */
    public static long parseDate(String date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date startDate;
        try {
            startDate = sdf.parse(date);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unparseable date: " + date, e);
        }
        return startDate.getTime();
    }

    /**
     * Takes whole seconds and drops zero parts: 3725 gives h=1, m=2, s=5 and "01h 02m 05s", while
     * 3605 gives "01h 05s". A zero seconds part leaves a trailing space, as in 90000 giving "25h
     * ", since hours are not wrapped; 0 or a negative value gives "".
     */
    public static String formatDuration(long durationTotal) {
        int duration_h = (int) (durationTotal / 3600);
        int duration_m = (int) ((durationTotal % 3600) / 60);
        int duration_s = (int) ((durationTotal % 3600) % 60);
        String duration_str = "";
        if (duration_s > 0)
            duration_str = String.format("%02d", duration_s) + "s";
        if (duration_m > 0)
            duration_str = String.format("%02d", duration_m) + "m " + duration_str;
        if (duration_h > 0)
            duration_str = String.format("%02d", duration_h) + "h " + duration_str;
        return duration_str;
    }

    /**
     * NFD splits an accented letter into its base letter plus combining marks, and the marks are
     * then removed, so "é" becomes "e".
     */
    public static String removeAccents(String string) {
        String result = Normalizer.normalize(string, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        result = pattern.matcher(result).replaceAll("");
        return result;
    }

    public static String formatWeekday(long timestamp) {
        return formatWithPattern("E", timestamp);
    }

    public static String formatDayOfMonth(long timestamp) {
        return formatWithPattern("dd", timestamp);
    }

    /**
     * Upper-cases the first letter of each of the first two space-separated pieces: "ann lee
     * smith" gives "AL". Empty pieces from leading or doubled spaces still use up a slot, so "
     * ann" gives "A" and "  ann" gives "".
     */
    public static String getInitials(String string) {
        String initials = "";
        if(string == null) return "";
        String[] parts = string.split(" ");
        for(int i = 0; i < 2; i++) {
            if(i < parts.length) {
                if (!parts[i].isEmpty()) {
                    initials += parts[i].charAt(0);
                }
            }
        }
        initials = initials.toUpperCase();
        return initials;
    }

    public static String formatTime(long timestamp) {
        return formatWithPattern("h:mm a", timestamp);
    }

    /**
     * Eight digits, year then month then day, so string order matches calendar order; the day is
     * taken in the default time zone.
     */
    public static String formatDateKey(long timestamp) {
        return formatWithPattern("yyyyMMdd", timestamp);
    }

    public static String formatWithPattern(String pattern, long timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timestamp);
        return DateFormat.format(pattern, calendar).toString();
    }

    /**
     * The year must match as well, since the same day-of-year number comes back every year.
     */
    private static boolean isSameDay(Calendar today, Calendar origin) {
        return today.get(Calendar.DAY_OF_YEAR) == origin.get(Calendar.DAY_OF_YEAR)
                && getYear(today) == getYear(origin);
    }

    private static int getYear(Calendar today) {
        return today.get(Calendar.YEAR);
    }

    /**
     * Only a number starting with "+" or "00" loses that prefix and a listed country code.
     * Example: "+1 242 555 1234" becomes "12425551234", the longest match "1242" gives 4, leaving
     * "5551234". When no code is found, only the "+" or "00" is removed; null gives "".
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return "";
        String result = PhoneNumberUtils.stripSeparators(phoneNumber);
        boolean maybeHasCountryCode = false;
        if (result.startsWith("+")) {
            result = result.substring(1);
            maybeHasCountryCode = true;
        } else if (result.startsWith("00")) {
            result = result.substring(2);
            maybeHasCountryCode = true;
        }

        if (maybeHasCountryCode) {
            int countryCodeLength = findCountryCodeLength(result);
            if (countryCodeLength != -1) {
                result = result.substring(countryCodeLength);
            }
        }
        return result;
    }

    /**
     * Needs at least five digits, then tries prefixes of length 4, 3, 2 and 1 so that the longest
     * listed one wins: "21612345678" misses "2161", "216" and "21", hits "2" and returns 3.
     * Returns -1 when nothing matches or the input is shorter than five digits.
     */
    private static int findCountryCodeLength(String result) {
        if (result.length() >= 4 + 1) {
            for (int i = 4; i > 0; i--) {
                String key = result.substring(0, i);
                Integer value = countryCodeLengths.get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return -1;
    }

    /**
     * Falls back to b whenever a is null or empty, even if b is null or empty as well.
     */
    public static String firstNonEmpty(String a, String b) {
        return !TextUtils.isEmpty(a) ? a : b;
    }

    /**
     * Maps camelCase field names to lower-case underscore names; NotificationHelper reads schedule
     * JSON with it.
     */
    public static Gson createSnakeCaseGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }

    public static Gson createCustomGson() {
        final String DATE_FORMAT = "yyyy-MM-dd";
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat(DATE_FORMAT);
        // collections are written through CollectionSerializer
        gsonBuilder.registerTypeHierarchyAdapter(Collection.class, new FormatUtils.CollectionSerializer());
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.setFieldNamingStrategy(new FieldNamingStrategy() {
            @Override
            public String translateName(Field f) {
                // Locale.ROOT keeps the lower-casing independent of the device language, for
                // example the Turkish dotted and dotless i.
                return separateCamelCase(f.getName(), "_").toLowerCase(Locale.ROOT);
            }

            // Puts the separator before every upper-case letter except the first character:
            // "dtStart" becomes "dt_Start", and "URLValue" becomes "U_R_L_Value".
            private String separateCamelCase(String name, String separator) {
                StringBuilder translation = new StringBuilder();
                for (int i = 0; i < name.length(); i++) {
                    char character = name.charAt(i);
                    if (Character.isUpperCase(character) && translation.length() != 0) {
                        translation.append(separator);
                    }
                    translation.append(character);
                }
                return translation.toString();
            }
        });
        return gsonBuilder.create();
    }

    public static <T> String serializeList(List<T> list, Context context) {
        String ret = null;
        try {
            Gson gson = FormatUtils.createCustomGson();
            int size = list.size();
            ret = "[";
            for (int i = 0; i < size; i++) {
                ret += gson.toJson(list.get(i), list.get(i).getClass());
                if (i < size - 1) {
                    ret += ",";
                }
            }
            ret += "]";
        } catch (Exception e) {
            AnalyticsHelper.logError(context, e);
        }
        return ret;
    }

    public static class CollectionSerializer implements JsonSerializer<Collection<?>> {
        @Override
        public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context) {
            // null or empty collections give no array
            if (src == null || src.isEmpty())
                return null;
            JsonArray array = new JsonArray();
            for (Object child : src) {
                JsonElement element = context.serialize(child);
                array.add(element);
            }
            return array;
        }
    }
}
