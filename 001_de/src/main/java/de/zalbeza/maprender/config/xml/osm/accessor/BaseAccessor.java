package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.geom.Point;

import java.util.Optional;

/**
 * This is the base class of all other OsmXXXAccessor classes.
 *
 */
public abstract class BaseAccessor {

            /**
     * Proofs the given string if is a valid not blank string.
     *
     * @param test String to proof.
     *
     * @return {@code true} if the string contains at least one non-whitespace character or {@code false} otherwise
     */
    protected boolean isStringNotNullNotEmpty(String test) {
        // isBlank treats whitespace-only text such as "  " as absent. Such attributes therefore
        // fall back to defaults exactly as missing ones do.
        if (null == test || test.isBlank()) {
            return false;
        }
        return true;
    }

    /**
     * Transforms the given {@code Optional<String>} into a string. Uses the fallback {@code otherwise} in case the
     * optional is empty.
     *
     * @param input     The input
     * @param otherwise The fallback value
     *
     * @return The input's content or otherwiese
     */
    public String getFromOptionalOrElse(Optional<String> input, String otherwise) {
        // These overloads share the erased Optional parameter and differ only in the fallback's
        // type, so the fallback argument selects the overload. A new overload needs a fallback
        // type not used yet.
        if (input.isPresent()) {
            return input.get();
        }
        return otherwise;
    }

    /**
     * Transforms the given {@code Optional<Boolean>} into a boolean. Uses the fallback {@code otherwise} in case the
     * optional is empty.
     *
     * @param input     The input
     * @param otherwise The fallback value
     *
     * @return The input's content or otherwiese
     */
    public Boolean getFromOptionalOrElse(Optional<Boolean> input, boolean otherwise) {
        if (input.isPresent()) {
            return input.get();
        }
        return otherwise;
    }

    /**
     * Transforms the given {@code Optional<Double>} into a Double. Uses the fallback {@code otherwise} in case the
     * optional is empty.
     *
     * @param input     The input
     * @param otherwise The fallback value
     *
     * @return The input's content or otherwiese
     */
    public Double getFromOptionalOrElse(Optional<Double> input, double otherwise) {
        if (input.isPresent()) {
            return input.get();
        }
        return otherwise;
    }

    /**
     * Transforms the given {@code Optional<Float>} into a float. Uses the fallback {@code otherwise} in case the
     * optional is empty.
     *
     * @param input     The input
     * @param otherwise The fallback value
     *
     * @return The input's content or otherwiese
     */
    public Float getFromOptionalOrElse(Optional<Float> input, float otherwise) {
        if (input.isPresent()) {
            return input.get();
        }
        return otherwise;
    }

    /**
     * Transforms the given {@code Optional<Integer>} into an Integer. Uses the fallback {@code otherwise} in case the
     * optional is empty.
     *
     * @param input     The input
     * @param otherwise The fallback value
     *
     * @return The input's content or otherwiese
     */
    public Integer getFromOptionalOrElse(Optional<Integer> input, int otherwise) {
        if (input.isPresent()) {
            return input.get();
        }
        return otherwise;
    }

    /**
     * Transforms the given {@code Optional<Point>} into a Point. Uses the fallback {@code otherwise} in case the
     * optional is empty.
     *
     * @param input     The input
     * @param otherwise The fallback value
     *
     * @return The input's content or otherwiese
     */
    public Point getFromOptionalOrElse(Optional<Point> input, Point otherwise) {
        if (input.isPresent()) {
            return input.get();
        }
        return otherwise;
    }

    /**
     * Transforms the given string into {@code Optional<String>}. Creates {@link Optional#empty} in case the string
     * is null or blank.
     *
     * @param value The value to transform
     *
     * @return {@link Optional#empty} or the given string as Optional
     */
    protected Optional<String> safeGetNonEmptyString(String value) {
        // The string is returned as is, without trimming, so " a " stays " a ".
        if (isStringNotNullNotEmpty(value)) {
            return Optional.ofNullable(value);
        }
        return Optional.empty();
    }

    /**
     * Transforms the given string into {@code Optional<Double>}. Creates {@link Optional#empty} in case the string is
     * null or blank or parsing the double failed.
     *
     * @param value The value to transform
     *
     * @return {@link Optional#empty} or the given string as Optional
     */
    protected Optional<Double> safeParseDouble(String value) {
        if (isStringNotNullNotEmpty(value)) {
            // parseDouble yields null on bad input, and ofNullable turns that into empty. For
            // example, "1e3" gives 1000.0 and "abc" gives empty.
            return Optional.ofNullable(parseDouble(value));
        }
        return Optional.empty();
    }

    /**
     * Transforms the given string into {@code Optional<Float>}. Creates {@link Optional#empty} in case the string is
     * null or blank or parsing the float failed.
     *
     * @param value The value to transform
     *
     * @return {@link Optional#empty} or the given string as Optional
     */
    protected Optional<Float> safeParseFloat(String value) {
        if (isStringNotNullNotEmpty(value)) {
            return Optional.ofNullable(parseFloat(value));
        }
        return Optional.empty();
    }

    /**
     * Transforms the given string into {@code Optional<Integer>}. Creates {@link Optional#empty} in case the string is
     * null or blank or parsing the integer failed.
     *
     * @param value The value to transform
     *
     * @return {@link Optional#empty} or the given string as Optional
     */
    protected Optional<Integer> safeParseInteger(String value) {
        if (isStringNotNullNotEmpty(value)) {
            // "12" gives 12. "12.5" and " 12" give empty, because Integer.parseInt accepts neither
            // a fraction nor surrounding spaces.
            return Optional.ofNullable(parseInteger(value));
        }
        return Optional.empty();
    }

    /**
     * Transforms the given string into {@code Optional<Boolean>}. Creates {@link Optional#empty} in case the string is
     * null or blank.
     *
     * @param value The value to transform
     *
     * @return {@link Optional#empty} or the given string as Optional
     */
    protected Optional<Boolean> safeParseBoolean(String value) {
        if (isStringNotNullNotEmpty(value)) {
            // Boolean.parseBoolean rejects nothing. "TRUE" gives true, while any other non-blank
            // text such as "yes" or "1" gives false rather than empty.
            return Optional.ofNullable(parseBoolean(value));
        }
        return Optional.empty();
    }

    /**
     * Transforms the given string of the form {@code (x,y)} into {@code Optional<Point>}. Creates
     * {@link Optional#empty} in case the string is null or blank or not enclosed in parentheses.
     *
     * @param value The value to transform
     *
     * @return {@link Optional#empty} or the given string as Optional
     */
    protected Optional<Point> safeParsePoint(String value) {
        if (isStringNotNullNotEmpty(value)) {
            // Only a parenthesized pair is read: "(3,4)" gives Point(3.0, 4.0). "(3, 4)" also
            // works, since Double.parseDouble ignores surrounding whitespace. "3,4" without
            // parentheses gives empty.
            if (value.startsWith("(") && value.endsWith(")")) {
                value = value.substring(1, value.length() - 1);
                String[] values = value.split(",");

                // Only the first two comma-separated parts are used.
                if (values.length < 2) {
                    return Optional.empty();
                }
                Double x = parseDouble(values[0]);
                Double y = parseDouble(values[1]);
                if (null == x || null == y) {
                    return Optional.empty();
                }
                return Optional.of(new Point(x, y));
            } else {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Parses the given string into a Double or null in case parsing failed.
     *
     * @param value The string to parse
     *
     * @return Double or null
     */
    protected Double parseDouble(String value) {
        // Returns null instead of throwing, so the safeParse methods can map bad numbers to empty
        // without their own exception handling.
        Double result = null;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            // ignore error, return null as result
        }
        return result;
    }

    /**
     * Parses the given string into a Float or null in case parsing failed.
     *
     * @param value The string to parse
     *
     * @return Float or null
     */
    protected Float parseFloat(String value) {
        Float result = null;
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            // ignore error, return null as result
        }
        return result;
    }

    /**
     * Parses the given string into an Integer or null in case parsing failed.
     *
     * @param value The string to parse
     *
     * @return an Integer or null
     */
    protected Integer parseInteger(String value) {
        Integer result = null;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // ignore error, return null as result
        }
        return result;
    }

    /**
     * Parses the given string into a Boolean.
     *
     * @param value The string to parse
     *
     * @return a Boolean
     */
    protected Boolean parseBoolean(String value) {
        Boolean result = null;
        try {
            result = Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            // ignore error, return null as result
        }
        return result;
    }
}
