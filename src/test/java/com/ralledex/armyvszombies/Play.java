/*
 * Runs a script of device steps against the launched game: each line loses its '#' comment, is
 * split into words and goes by its first word to one Device call, with numbers parsed as ints. The
 * only state carried between steps is the Device variable. Restart replaces it, so every later
 * step and the final close go to the new device.
 */
package com.ralledex.armyvszombies;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The start: launches the game on the device stand-in and plays the script named by
 * -Dscript=FILE, one step a line ('#' starts a comment): tap X Y, drag X1 Y1 X2 Y2,
 * key UP|DOWN|LEFT|RIGHT|FIRE, wait MS, shot NAME (target/screens/NAME.png), focus off|on,
 * restart. At the end the app is closed as a device closes it. Not a test: run it by name.
 */
@RunWith(Device.Runner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Device.ShadowScreen.class)
public class Play {
    @Test
    public void play() throws Exception {
        Device device = Device.launch();
        // With no script property set, Paths.get is given null and throws before any step runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // A blank or comment-only line becomes one empty word, because splitting an empty
            // string yields [""]; for example, "tap 10 20 # menu" becomes [tap, 10, 20].
            String[] step = line.replaceAll("#.*", "").trim().split("\\s+");
            if (step[0].isEmpty())
                continue;
            System.out.println("> " + String.join(" ", step));
            // Words past those a step needs are ignored, and a missing word throws
            // ArrayIndexOutOfBoundsException.
            switch (step[0]) {
            case "tap":
                device.tap(number(step[1]), number(step[2]));
                break;
            case "drag":
                device.drag(number(step[1]), number(step[2]), number(step[3]), number(step[4]));
                break;
            case "key":
                device.key(step[1].equals("FIRE") ? KeyEvent.KEYCODE_SPACE
                        : KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + step[1]));
                break;
            case "wait":
                device.waitMs(number(step[1]));
                break;
            case "shot":
                device.shot(new File("target/screens", step[1] + ".png"));
                break;
            case "focus":
                device.focus(step[1].equals("on"));
                break;
            case "restart":
                device = device.restart();
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
            }
        }
        // Reached only when every step succeeded; a step that throws leaves the device open.
        device.close();
    }

    private static int number(String text) {
        return Integer.parseInt(text);
    }
}
