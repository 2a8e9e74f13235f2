/*
 * Turns the text of a driver license barcode into a map of named fields. The public parse checks
 * the header, then for each key in the table from ansiMap it searches the whole text for that
 * three-letter element ID and keeps the rest of its line. Date fields arrive as MMddyyyy and are
 * rewritten to yyyyMMdd, which also yields the derived age and isExpired entries. Afterwards,
 * paired name keys are filled from each other and a raw copy of the input is added.
 */
package com.dalledor.apps.iform.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Parses AAMVA/ANSI driver license barcode data
public class DriverLicenseParser {

    // result key -> AAMVA element ID
    private static HashMap<String, String> ansiMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", "DAA");
        map.put("address1", "DAG");
        map.put("city", "DAI");
        map.put("state", "DAJ");
        map.put("zip", "DAK");
        map.put("licenseNumber", "DAQ");
        map.put("classificationCode", "DAR");
        map.put("restrictionCode", "DAS");
        map.put("endorsementsCode", "DAT");
        // These keys repeat ones put above, so the later puts replace the earlier ones and
        // classificationCode, restrictionCode and endorsementsCode read DCA, DCB and DCD.
        map.put("classificationCode", "DCA");
        map.put("restrictionCode", "DCB");
        map.put("endorsementsCode", "DCD");
        map.put("expirationDate", "DBA");
        map.put("birthday", "DBB");
        map.put("sex", "DBC");
        map.put("issueDate", "DBD");
        map.put("height", "DAU");
        map.put("weight", "DAW");
        map.put("eyeColor", "DAY");
        map.put("hairColor", "DAZ");
        map.put("ssn", "DBK");
        map.put("permitClassificationCode", "PAA");
        map.put("permitExpirationDate", "PAB");
        map.put("permitIdentifier", "PAC");
        map.put("permitIssueDate", "PAD");
        map.put("permitRestrictionCode", "PAE");
        map.put("permitEndorsementCode", "PAF");
        map.put("lastName", "DAB");
        map.put("firstName", "DAC");
        map.put("middleName", "DAD");
        map.put("familyName", "DCS");
        map.put("givenName", "DCT");
        map.put("nameSuffix", "DAE");
        map.put("namePrefix", "DAF");
        map.put("address2", "DAH");
        map.put("residenceAddress1", "DAL");
        map.put("residenceAddress2", "DAM");
        map.put("residenceCity", "DAN");
        map.put("residenceState", "DAO");
        map.put("residenceZip", "DAP");
        map.put("heightCM", "DAV");
        map.put("weightKG", "DAX");
        map.put("issueTimestamp", "DBE");
        map.put("numDups", "DBF");
        map.put("medicalCodes", "DBG");
        map.put("nonResidentIndicator", "DBI");
        map.put("uniqueCustomerIdentifier", "DBJ");
        map.put("akaBirthday", "DBL");
        map.put("akaSSN", "DBM");
        map.put("akaName", "DBN");
        map.put("akaLastName", "DBO");
        map.put("akaFirstName", "DBP");
        map.put("akaMiddleName", "DBQ");
        map.put("akaSuffix", "DBR");
        map.put("organDonor", "DBH");
        return map;
    }

    /**
     * Whole years between the yyyyMMdd date and now: the year difference, less one when this
     * year's month and day have not yet reached the birthday's. Returns 0 if the text does not
     * parse.
     */
    private static int calAge(String dateStr) {
        int age = 0;
        try {
            Calendar birthday = new GregorianCalendar();
            Date convertedDate = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateStr);
            birthday.setTime(convertedDate);

            Calendar today = new GregorianCalendar();
            age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);

            if (birthday.get(Calendar.MONTH) > today.get(Calendar.MONTH) ||
                    (birthday.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                            birthday.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }

    /**
     * Reorders MMddyyyy text into yyyyMMdd, that is year, month, day. Text that fails to parse
     * comes back unchanged.
     */
    private static String dateFormatConvert(String expDate) {
        try {
            Calendar date = new GregorianCalendar();
            Date convertedDate = new SimpleDateFormat("MMddyyyy", Locale.US).parse(expDate);
            date.setTime(convertedDate);
            expDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expDate;
    }

    /**
     * The date parses to midnight at the start of that day, so anything from that midnight on
     * counts as expired, including the expiration day itself. Unparseable text also counts as
     * expired.
     */
    private static boolean isExpired(String expDate) {
        boolean expired = true;
        try {
            Calendar expirationDate = new GregorianCalendar();
            Date convertedDate = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(expDate);
            expirationDate.setTime(convertedDate);

            Calendar today = new GregorianCalendar();
            long difference = today.getTimeInMillis() - expirationDate.getTimeInMillis();

            if (difference < 0) {
                expired = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expired;
    }

    /**
     * Finds the first place the ID occurs anywhere in the text, not only at a line start, and
     * returns the characters after it up to the next CR or LF. For "DAQ123\n" with code "DAQ" that
     * is "123". Returns an empty string when no occurrence is followed by at least one non-break
     * character.
     */
    private static String parse(String code, String input) {
        String regex = code + "([^\r\n]+)";
        Pattern regexPattern = Pattern.compile(regex);
        Matcher regexMatcher = regexPattern.matcher(input);
        String string = regexMatcher.find() ? regexMatcher.group(1) : "";
        return string;
    }

    public static HashMap<String, String> parse(String input) {
        // Returns null for text too short for the header, not starting with '@', or whose
        // characters 4 to 8 are neither "ANSI " nor "AAMVA".
        if (input.length() < 9) {
            return null;
        }
        if (input.charAt(0) != '@') {
            return null;
        }

        String type = input.substring(4, 9);
        if (!type.equals("ANSI ") && !type.equals("AAMVA")) {
            return null;
        }

        HashMap<String, String> map = new HashMap<>();
        // Spaces are dropped, so "ANSI " is stored as "ANSI".
        map.put("type", type.replaceAll(" ", ""));
        String str;
        for (Map.Entry<String, String> mapping : ansiMap().entrySet()) {
            str = mapping.getValue();
            String string = parse(str, input);
            // Absent elements leave their key out of the map; the name filling below relies on
            // that to detect missing values.
            if (string.length() != 0) {
                if (mapping.getKey().equals("birthday")) {
                    // The untrimmed value is converted, and the derived age is stored alongside
                    // the birthday.
                    string = dateFormatConvert(string);
                    map.put("age", Integer.toString(calAge(string)));
                } else if (mapping.getKey().equals("expirationDate")) {
                    string = dateFormatConvert(string);
                    map.put("isExpired", Integer.toString(isExpired(string) ? 1 : 0));
                }
                // Stored trimmed; for the two date keys this is the yyyyMMdd text.
                map.put(mapping.getKey(), string.trim());
            }
        }

        String name = map.get("name");
        String firstName = map.get("firstName");
        String lastName = map.get("lastName");
        String middleName = map.get("middleName");

        String familyName = map.get("familyName");
        String givenName = map.get("givenName");

        // First/given and last/family are aliases: whichever one of a pair is present fills the
        // other.
        if (firstName == null && givenName != null) {
            firstName = givenName;
            map.put("firstName", firstName);
        }

        if (givenName == null && firstName != null) {
            givenName = firstName;
            map.put("givenName", givenName);
        }

        if (lastName == null && familyName != null) {
            lastName = familyName;
            map.put("lastName", lastName);
        }

        if (familyName == null && lastName != null) {
            familyName = lastName;
            map.put("familyName", familyName);
        }

        // Built only when DAA was absent: first name, then the middle name and a space if present,
        // then last name.
        if (name == null) {
            name = firstName + ' ' + (middleName != null ? middleName + ' ' : "") + lastName;
            map.put("name", name);
        }
        // Line breaks are removed from the raw copy.
        map.put("raw", input.replaceAll("[\n\r]+", ""));
        return map;
    }
}
