/*
 * Gathers static helpers used across the application. They cover sorting sensors and integers, int
 * and boolean conversion, dialogs and repeated toasts, this device's network address, reading
 * streams and files, splitting command strings, turning drawables into bitmaps, and mapping
 * percentages into a frame. Two nested classes validate typed numbers and convert units. The
 * helpers keep no state of their own; the only outside state is the application's metric setting,
 * which the temperature helpers read on every call.
 */
package com.zentetor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensorInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helpers shared by the application
 */
public class Utils {

    /**
     * Completely discovered sensors (with a CGI port) first, then by name and address
     */
    public static final Comparator<NexusSensorInfo> DiscoveredSensorDecreasingComparator = new Comparator<NexusSensorInfo>() {
        @Override
        public int compare(NexusSensorInfo first, NexusSensorInfo second) {
            // Sensors with a valid CGI port sort before those without one, whatever their names.
            if (first.isValidNexusCGIPort() != second.isValidNexusCGIPort()) {
                return first.isValidNexusCGIPort() ? -1 : 1;
            }
            // Names compare without regard to case. Ties fall back to host and then port, so
            // different sensors sharing a name still get a stable order. For example, ports 80 and
            // 8080 give 80 - 8080 = -7920, which puts 80 first.
            int result = first.getFriendlyName().compareToIgnoreCase(second.getFriendlyName());
            if (result == 0) result = first.getHost().compareTo(second.getHost());
            if (result == 0) result = first.getNexusCGIPort() - second.getNexusCGIPort();
            return result;
        }
    };

    /**
     * Reverse natural order: sorting 1, 3, 2 gives 3, 2, 1.
     */
    public static final Comparator<Integer> IntegerDecreasingComparator = Collections.reverseOrder();

    public static final Comparator<Integer> IntegerIncreasingComparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer first, Integer second) {
            // Natural order: sorting 3, 1, 2 gives 1, 2, 3. A null element throws
            // NullPointerException.
            return first.compareTo(second);
        }
    };

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Only 1 is true; 0 and the -1 given for missing values are false
     */
    public static boolean intToBoolean(int value) {
        return value == 1;
    }

    public static void displayAcceptDialog(String title, String message, Activity activity) {
        // Shows only the accept button, and pressing it just closes the dialog.
        displayAcceptDialog(title, message, activity, false, null);
    }

    /**
     * Shows a dialog with an accept button running onAccept, and a cancel button when withCancel
     */
    public static void displayAcceptDialog(String title, String message, Activity activity, boolean withCancel, DialogInterface.OnClickListener onAccept) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok_button_text), onAccept);
        // With a null listener, the cancel button only dismisses the dialog.
        if (withCancel) builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Shows the toast for the given time, showing it again while the time lasts
     */
    public static void showToastFor(final Toast toast, long milliseconds) {
        toast.show();
        // Re-showing the toast about once a second keeps it on screen past its own duration. For
        // example, 5000 ms gives ticks roughly every second, then onFinish hides it at 5 s.
        // CountDownTimer calls back on the thread that created it, so that thread needs a Looper.
        new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }

    /**
     * Bounds of the view in screen coordinates
     */
    public static Rect locateView(View view) {
        int[] location = new int[2];
        // The array receives the x and y of the top-left corner, and width and height are added
        // for right and bottom. For example, a 100x50 view at (10, 20) gives (10, 20, 110, 70).
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * First address of this device outside loopback, or "" when there is none
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are checked in the order the system lists them, and the
            // first one of the wanted family wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) continue;
                    String host = address.getHostAddress();
                    // Only the text form of an IPv6 address contains ':', so its absence marks
                    // IPv4.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) return host;
                    if (!useIPv4 && !isIPv4) {
                        // The '%' zone suffix is cut off and the rest upper-cased. For example,
                        // "fe80::1%wlan0" becomes "FE80::1".
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
        }
        // This is reached when no address matches, and also when listing the interfaces throws,
        // since that exception is swallowed above.
        return "";
    }

    /**
     * Dotted address of an address given as Android's little-endian integer
     */
    public static String IntegerToIP(int address) {
        // The lowest byte is the first octet. For example, 0x0101A8C0 gives 192.168.1.1.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >>> 24) & 0xFF);
    }

    public static String encode(String text) {
        // Percent-encodes everything except letters, digits and _-!.~'()*, so a space becomes %20.
        return Uri.encode(text);
    }

    public static InputStream getInputStreamFromString(String text) {
        // The bytes are UTF-8, so whoever reads the stream must decode it as UTF-8.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The text of the stream with its lines joined
     */
    public static String getSingleLineStringFromInputStream(InputStream inputStream) {
        StringBuilder text = new StringBuilder();
        try {
            // readLine drops the line terminators, so "a\nb" comes back as "ab" with nothing in
            // between.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
        } catch (IOException e) {
        }
        // On an IOException, the text read before the failure is returned rather than null.
        return text.toString();
    }

    /**
     * The text of the file, or null when it can't be read
     */
    public static String readFileAsString(File file) {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            inputStream.close();
            // The bytes are decoded only after the whole file is read, so a multi-byte character
            // split across two 4096-byte buffers stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable file gives null. getSingleLineStringFromInputStream differs
            // here, since it returns whatever it has read.
            return null;
        }
    }

    /**
     * Splits "action=X&Name=Value&..." into the action (when commandId is given) and the other
     * fields
     */
    public static void getCommandInformationFromString(String command, StringBuilder commandId, HashMap<String, String> parameters) {
        // For example, "action=zoom&level=2&flag" puts "zoom" into commandId and puts level=2 and
        // flag="" into parameters. Empty fields, such as those between "&&", are skipped.
        for (String field : command.split("&")) {
            if (field.isEmpty()) continue;
            int equal = field.indexOf('=');
            String name = equal < 0 ? field : field.substring(0, equal);
            // Only the first '=' splits a field, so "a=b=c" gives name a and value "b=c".
            String value = equal < 0 ? "" : field.substring(equal + 1);
            if (name.equals("action")) {
                // The action is appended, not replaced. The builder should therefore start empty,
                // and two action fields end up joined together.
                if (commandId != null) commandId.append(value);
            } else {
                // A repeated name keeps its last value.
                parameters.put(name, value);
            }
        }
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned directly, without copying.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1. Taking the max with 1 keeps createBitmap
        // from failing on zero or negative sizes, giving a 1x1 bitmap instead.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is drawn over the whole bitmap and keeps these new bounds afterwards.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Maps a rectangle given in percent (0-100) of the frame into the frame
     */
    public static RectF convertPercentageToRect(RectF frame, RectF percentageRect) {
        // For example, frame (100, 200, 300, 400) with percentages (10, 50, 60, 100) gives (120,
        // 300, 220, 400). Values outside 0-100 land outside the frame.
        return new RectF(frame.left + frame.width() * percentageRect.left / 100.0f,
                frame.top + frame.height() * percentageRect.top / 100.0f,
                frame.left + frame.width() * percentageRect.right / 100.0f,
                frame.top + frame.height() * percentageRect.bottom / 100.0f);
    }

    public static PointF convertPercentageToPoint(RectF frame, PointF percentagePoint) {
        // Points use the same mapping: (50, 25) in frame (0, 0, 200, 400) gives (100, 100).
        return new PointF(frame.left + frame.width() * percentagePoint.x / 100.0f,
                frame.top + frame.height() * percentagePoint.y / 100.0f);
    }

    /**
     * Checks the numbers typed by the user
     */
    public static class StringValidator {

        public interface IConvertValue {
            /**
             * Turns the typed value into the unit that the bounds and the current value use. It
             * runs before the range check and before the comparison with the current value.
             */
            double convertValue(double value);
        }

        /**
         * Parses the text, converts it and checks it lies within minValue and maxValue. An invalid
         * number calls onInvalid; a valid one calls onValid with the value in the message, or with
         * no value when it equals currentValue.
         */
        public static void validateNumber(String text, IConvertValue converter, double currentValue, double maxValue, double minValue,
                                          Handler.Callback onInvalid, Handler.Callback onValid) {
            double value;
            try {
                // Accepts a comma as the decimal separator, so " 12,5 " parses as 12.5. The text
                // must not be null.
                value = Double.parseDouble(text.trim().replace(',', '.'));
                if (converter != null) value = converter.convertValue(value);
            } catch (NumberFormatException e) {
                // NaN marks a parse failure, so a single range check can handle it. A converter
                // that throws NumberFormatException also counts as invalid.
                value = Double.NaN;
            }

            // Both bounds are inclusive. NaN fails every comparison, so it is tested on its own.
            // For example, with min 0 and max 100, "150" calls onInvalid.
            if (Double.isNaN(value) || Double.isInfinite(value) || value < minValue || value > maxValue) {
                // The callbacks run directly on the calling thread, and the result of
                // handleMessage is ignored.
                if (onInvalid != null) onInvalid.handleMessage(new Message());
                return;
            }

            Message message = new Message();
            // A null obj tells onValid that nothing changed. The test is exact equality, so 20.0
            // against a current value of 20.0001 still counts as a change.
            message.obj = (value == currentValue) ? null : Double.valueOf(value);
            if (onValid != null) onValid.handleMessage(message);
        }
    }

    /**
     * Temperatures are kept in Kelvin and distances in meters; these convert to and from the
     * units shown to the user
     */
    public static class UnitConverter {
        /**
         * 0 °C is 273.15 K.
         */
        private static final double KELVIN_OFFSET = 273.15;
        /**
         * A foot is defined as exactly 0.3048 m, so 10 ft gives 3.048 m.
         */
        private static final double METERS_PER_FOOT = 0.3048;

        public static double feetToMeters(double feet) {
            return feet * METERS_PER_FOOT;
        }

        public static double metersToFeet(double meters) {
            return meters / METERS_PER_FOOT;
        }

        public static double celsiusToKelvin(double celsius) {
            return celsius + KELVIN_OFFSET;
        }

        public static double farenheitToKelvin(double farenheit) {
            // For example, 212 °F gives (212 - 32) * 5 / 9 + 273.15 = 373.15 K.
            return (farenheit - 32.0) * 5.0 / 9.0 + KELVIN_OFFSET;
        }

        public static double kelvinToCelsius(double kelvin) {
            return kelvin - KELVIN_OFFSET;
        }

        public static double kelvinToFarenheit(double kelvin) {
            // For example, 273.15 K gives 32 °F.
            return (kelvin - KELVIN_OFFSET) * 9.0 / 5.0 + 32.0;
        }

        public static double kelvinDeltaToFarenheit(double kelvinDelta) {
            // A difference carries no offset, so a 10 K span is 18 °F.
            return kelvinDelta * 9.0 / 5.0;
        }

        public static double farenheitDeltaToKelvin(double farenheitDelta) {
            // Inverse of kelvinDeltaToFarenheit: an 18 °F span is 10 K.
            return farenheitDelta * 5.0 / 9.0;
        }

        /**
         * The temperature in the user's unit with one decimal
         */
        public static String kelvinTemperatureToLocaleString(double kelvin) {
            // The unit follows the application's metric setting, which is read on every call.
            double value = FLIRMobileApplication.shouldUseMetricSystem() ? kelvinToCelsius(kelvin) : kelvinToFarenheit(kelvin);
            // Locale.US keeps '.' as the decimal point. For example, 300 K gives "26.9", since
            // 26.85 rounds up.
            return String.format(Locale.US, "%.1f", value);
        }

        public static String localeTemperatureUnit() {
            // Reads the same metric setting as kelvinTemperatureToLocaleString, so a value and its
            // unit agree when both are fetched together.
            return FLIRMobileApplication.shouldUseMetricSystem() ? "\u00baC" : "\u00baF";
        }
    }
}
