/*
 * Runs as a Robolectric test so the Android classes work. It reads the JSON step array from the
 * file named by the script system property and feeds each step, in order, to one Host. After every
 * step it prints the results that step added.
 */
package com.dorrobex.imageEdit.example;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the script that -Dscript names, a JSON array of steps, and prints each result
 * that the module hands back on its own line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // The -Dscript property must be set, since Paths.get throws on null. The printed index
        // carries over between steps, so each result prints once and in order.
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("script")))));
        Host host = new Host();
        int printed = 0;
        for (int i = 0; i < steps.length(); i++) {
            host.run(steps.getJSONObject(i));
            for (; printed < host.results.size(); printed++) {
                System.out.println(host.results.get(printed));
            }
        }
    }
}
