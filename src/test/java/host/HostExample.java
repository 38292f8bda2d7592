/*
 * Drives extension code as the AIR runtime would, from a script of JSON-array lines, inside a
 * Robolectric activity. run() starts the activity, hooks status events, then feeds each script
 * line to runLine(), which either plays an Android callback or calls an extension's "command"
 * function with arguments built by toFRE(). Extensions are loaded lazily in function() and cached
 * per initializer name. Every log message and event is appended to SEEN, which recall() searches
 * to fill "${REGEX}" placeholders in string arguments. After each line the main looper is idled
 * and showWhatOpened() reports new dialogs and started activities.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the AIR app: opens norleRa.MainActivity, then runs the script file named by -Dscript,
 * one JSON array a line (see the README), printing what comes back, the status events, the
 * Android log, dialogs shown and native windows started.
 * Run: mvn -q test -Dtest=HostExample -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The log messages and events so far, in the order they came. */
    private static final List<String> SEEN = new ArrayList<>();
    /**
     * Index of the first ShadowLog entry not yet copied into SEEN; it is static like SEEN so the
     * static helpers share it, and it keeps each log message from being copied twice.
     */
    private static int logsSeen;
    /**
     * Keyed by the initializer class name; function() always fills this map and contexts together,
     * so a name present here always has a context.
     */
    private final Map<String, FREFunction> functions = new HashMap<>();
    private final Map<String, FREContext> contexts = new HashMap<>();
    private Activity activity;
    /**
     * Kept so a dialog still showing on later lines is printed only once.
     */
    private AlertDialog lastDialog;
    /**
     * The newest intent the activity started, read by toIntent() for {"window": name} extras.
     */
    private Intent lastWindow;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(norleRa.MainActivity.class).setup().get();
        ShadowLog.stream = System.out;
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(activity);
        // Logs are drained before the event is added, so SEEN stays in arrival order and recall()
        // finds the newest match first.
        FREContext.setStatusEventListener((context, code, level) -> {
            seeLogs();
            SEEN.add(code + " " + level);
            System.out.println("event " + code + " " + level);
        });
        System.out.println("opened " + activity.getClass().getName());

        // Lines are trimmed; blank lines and lines starting with "#" are skipped, and any other
        // line must parse as a JSON array whose first element is a string.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            runLine(JsonParser.parseString(line).getAsJsonArray());
            // Runs tasks posted to the paused main looper so callbacks from this line land before
            // showWhatOpened() looks.
            shadowOf(Looper.getMainLooper()).idle();
            showWhatOpened();
        }
    }

    private void runLine(JsonArray line) throws Exception {
        // The head is either an "@" directive or an extension initializer's class name.
        String head = line.get(0).getAsString();
        switch (head) {
            case "@result":
                // Example: ["@result", 7, -1, {"n": 2}] sends requestCode 7, resultCode -1 and an
                // intent with int extra n=2; with only three elements the data intent is null.
                Intent data = line.size() > 3 ? toIntent(line.get(3).getAsJsonObject()) : null;
                AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(line.get(1).getAsInt(), line.get(2).getAsInt(), data);
                return;
            case "@state":
                // valueOf throws IllegalArgumentException for a name that is not an ActivityState
                // constant.
                AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityStateChanged(AndroidActivityWrapper.ActivityState.valueOf(line.get(1).getAsString()));
                return;
            case "@signin":
                com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT = new GoogleSignInAccount(line.get(1).getAsString());
                return;
            case "@wait":
                // Each round sleeps 10 ms of real time and advances the main looper clock by 10
                // ms; ["@wait", 25] runs rounds at 0, 10 and 20, so 30 ms in all, and 0 or less
                // runs none.
                for (long waited = 0; waited < line.get(1).getAsLong(); waited += 10) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                }
                return;
            default:
                // ["x.Ext", "go", 3] gives two arguments: the string "go" and the int 3.
                FREObject[] args = new FREObject[line.size() - 1];
                for (int i = 1; i < line.size(); i++) {
                    args[i - 1] = toFRE(line.get(i));
                }
                System.out.println("return " + function(head).call(contexts.get(head), args));
        }
    }

    /** Loads the extension by its initializer at first use, as the AIR runtime does. */
    private FREFunction function(String initializer) throws Exception {
        if (!functions.containsKey(initializer)) {
            // The initializer needs a no-argument constructor; initialize() runs before
            // createContext(""), and only the context's function named "command" is kept.
            FREExtension extension = (FREExtension) Class.forName(initializer).getDeclaredConstructor().newInstance();
            extension.initialize();
            FREContext context = extension.createContext("");
            contexts.put(initializer, context);
            functions.put(initializer, context.getFunctions().get("command"));
            System.out.println("loaded " + initializer + ": " + context.getClass().getName() + ", " + functions.get(initializer).getClass().getName());
        }
        return functions.get(initializer);
    }

    /**
     * JSON null becomes a null-string object, arrays become FREArrays converted element by
     * element, objects become bitmaps sized by their "width" and "height" with fixed pixel bytes,
     * and strings pass through recall().
     */
    private static FREObject toFRE(JsonElement json) throws Exception {
        if (json.isJsonNull()) {
            return FREObject.newObject((String) null);
        }
        if (json.isJsonArray()) {
            JsonArray items = json.getAsJsonArray();
            FREArray array = FREArray.newArray(items.size());
            for (int i = 0; i < items.size(); i++) {
                array.setObjectAt(i, toFRE(items.get(i)));
            }
            return array;
        }
        if (json.isJsonObject()) {
            JsonObject size = json.getAsJsonObject();
            return FREBitmapData.newBitmapData(size.get("width").getAsInt(), size.get("height").getAsInt(), true, new Byte[] {(byte) 0xff, 0x40, (byte) 0x80, (byte) 0xc0});
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return FREObject.newObject(value.getAsBoolean());
        }
        if (value.isNumber()) {
            double number = value.getAsDouble();
            // An int is used only for plain integer text that fits: 5 gives int 5, 5.0 gives a
            // double because the text fails the regex, and 3000000000 gives a double because the
            // cast clamps to 2147483647.
            boolean whole = value.getAsString().matches("-?\\d+") && number == (int) number;
            return whole ? FREObject.newObject((int) number) : FREObject.newObject(number);
        }
        return FREObject.newObject(recall(value.getAsString()));
    }

    private static void seeLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            SEEN.add(logs.get(logsSeen).msg);
        }
    }

    /**
     * Each "${REGEX}" (REGEX without "}") in a string stands for REGEX's first group in the newest
     * log message or event that holds it: what a person reads (a mailed code) and types in.
     */
    private static String recall(String text) {
        // Drains logs first so messages logged since the last event can be matched.
        seeLogs();
        // Matches "${", one or more characters other than "}", then "}"; the inner regex needs a
        // capturing group, or group(1) throws.
        Matcher placeholder = Pattern.compile("\\$\\{([^}]+)}").matcher(text);
        StringBuffer recalled = new StringBuffer();
        while (placeholder.find()) {
            Pattern wanted = Pattern.compile(placeholder.group(1));
            String value = null;
            // Searches newest first and stops at the first hit; "${code (\d+)}" over SEEN ["code
            // 111", "code 222"] yields "222".
            for (int i = SEEN.size() - 1; i >= 0 && value == null; i--) {
                Matcher found = wanted.matcher(SEEN.get(i));
                value = found.find() ? found.group(1) : null;
            }
            if (value == null) {
                throw new IllegalStateException("nothing came back that holds " + wanted);
            }
            // quoteReplacement keeps "$" and "\" in the value literal.
            placeholder.appendReplacement(recalled, Matcher.quoteReplacement(value));
        }
        return placeholder.appendTail(recalled).toString();
    }

    private Intent toIntent(JsonObject extras) {
        Intent intent = new Intent();
        for (Map.Entry<String, JsonElement> extra : extras.entrySet()) {
            if (extra.getValue().isJsonObject()) {
                // {"window": name}: what the last window offered under that name, as the player's pick
                String name = extra.getValue().getAsJsonObject().get("window").getAsString();
                // Passes on the Parcelable the last started window carried under that name, under
                // this extra's key.
                intent.putExtra(extra.getKey(), lastWindow.getParcelableExtra(name, Parcelable.class));
                continue;
            }
            if (extra.getValue().isJsonArray()) {
                ArrayList<String> items = new ArrayList<>();
                extra.getValue().getAsJsonArray().forEach(item -> items.add(item.getAsString()));
                intent.putStringArrayListExtra(extra.getKey(), items);
                continue;
            }
            JsonPrimitive value = extra.getValue().getAsJsonPrimitive();
            if (value.isBoolean()) {
                intent.putExtra(extra.getKey(), value.getAsBoolean());
            } else if (value.isNumber()) {
                // Numbers are always put as int extras.
                intent.putExtra(extra.getKey(), value.getAsInt());
            } else {
                intent.putExtra(extra.getKey(), value.getAsString());
            }
        }
        return intent;
    }

    /** Prints a dialog that came up and each native window the activity started. */
    private void showWhatOpened() {
        // Only the newest dialog is checked, by identity against lastDialog, and only while it is
        // showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            System.out.println("dialog " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
        }
        Intent window;
        // getNextStartedActivity removes each intent as it returns it, so each window prints once
        // and the last one stays in lastWindow.
        while ((window = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("window " + window + " " + window.getExtras());
            lastWindow = window;
        }
    }
}
