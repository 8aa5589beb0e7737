package com.garretor.droidsounde.utils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a parametric-EQ preset in text form:
 * <pre>
 * Preamp: -6 dB
 * Filter 1: ON PK Fc 100 Hz Gain 3 dB Q 1.41
 * Filter 2: ON LSC Fc 105 Hz Gain 4.5 dB Q 0.7
 * </pre>
 * Types: PK (peaking), LP/LPQ, HP/HPQ, BP, NO (notch), AP, LS/LSC, HS/HSC (shelves, "C" = corner
 * frequency). The width is "Q q", "BW Oct b" or, for shelves, "S s" or "x dB" per octave after
 * the type; without one the same defaults as a new filter in the dialog apply.
 */
public class FilterParser {

    public static class ParametricEq {
        /** Pre-amp in dB. */
        public double preamp;
        /** Filter id to "type;freq;gain;q/bw/slope;isBandwidthSlope;isCornerFreq;isEnabled". */
        public Map<String, String> configs = new LinkedHashMap<>();
    }

    private static final Pattern PREAMP = Pattern.compile("^\\s*Preamp\\s*:\\s*([-+0-9.,]+)\\s*dB", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILTER = Pattern.compile(
            "^\\s*Filter\\s*[0-9]*\\s*:\\s*(ON|OFF)\\s+([A-Z]+)(?:\\s+([0-9.,]+)\\s*dB)?\\s+Fc\\s+([0-9.,]+)\\s*Hz"
                    + "(?:\\s+Gain\\s+([-+0-9.,]+)\\s*dB)?(?:\\s+(Q|BW\\s+Oct|S)\\s+([0-9.,]+))?",
            Pattern.CASE_INSENSITIVE);

    /**
     * The preset, or null when the text holds no filter, a filter of an unknown type or a number
     * that doesn't parse.
     */
    public static ParametricEq parse(byte[] data) {
        try {
            return read(data);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ParametricEq read(byte[] data) {
        ParametricEq eq = new ParametricEq();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\r\n|\r|\n")) {
            Matcher m = PREAMP.matcher(line);
            if (m.find()) {
                eq.preamp = number(m.group(1));
                continue;
            }
            m = FILTER.matcher(line);
            if (!m.find())
                continue;
            String type = m.group(2).toUpperCase(Locale.US);
            int ordinal;
            boolean corner = false;
            switch (type) {
                case "LP": case "LPQ": ordinal = 0; corner = true; break;
                case "HP": case "HPQ": ordinal = 1; corner = true; break;
                case "BP": ordinal = 2; break;
                case "NO": ordinal = 3; break;
                case "AP": ordinal = 4; break;
                case "PK": ordinal = 5; break;
                case "LS": ordinal = 6; break;
                case "LSC": ordinal = 6; corner = true; break;
                case "HS": ordinal = 7; break;
                case "HSC": ordinal = 7; corner = true; break;
                default: return null;
            }
            boolean shelf = ordinal >= 6;
            double gain = m.group(5) != null ? number(m.group(5)) : 0;
            double width;
            boolean bandwidthSlope = false;
            if (m.group(6) != null) {
                width = number(m.group(7));
                bandwidthSlope = !m.group(6).equalsIgnoreCase("Q");
            } else if (shelf && m.group(3) != null) {
                // A shelf slope in dB per octave is kept divided by 12, as the dialog does.
                width = number(m.group(3)) / 12.0;
                bandwidthSlope = true;
            } else {
                width = shelf ? 0.9 : ordinal == 3 ? 30 : 0.7071067811865476;
            }
            eq.configs.put(UUID.randomUUID().toString(), String.format(Locale.US, "%d;%s;%s;%s;%b;%b;%b",
                    ordinal, number(m.group(4)), gain, width, bandwidthSlope, corner,
                    m.group(1).equalsIgnoreCase("ON")));
        }
        return eq.configs.isEmpty() ? null : eq;
    }

    private static double number(String s) {
        return Double.parseDouble(s.replace(",", "."));
    }
}
