/*
 * Regenerates the ORMLite table config that the app loads and checks that it matches the committed
 * file, ignoring comment lines.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;

import com.bramero.olivacardusers.model.DatabaseConfigUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class DatabaseConfigUtilTest {

    private static String withoutComments(byte[] config) {
        // Multiline mode drops every line starting with #, newline included, so only the table
        // entries are compared.
        return new String(config, StandardCharsets.UTF_8).replaceAll("(?m)^#.*\n", "");
    }

    /** Run from the project's root, it rewrites the config that the app loads, which is up to date. */
    @Test
    public void writesTheConfigThatDatabaseHelperLoads() throws Exception {
        Path config = Paths.get("src/main/res/raw/ormlite_config.txt");
        byte[] committed = Files.readAllBytes(config);
        try {
            DatabaseConfigUtil.main(new String[0]);
            assertEquals(withoutComments(committed), withoutComments(Files.readAllBytes(config)));
        } finally {
            // Restores the committed bytes even when generation throws or the files differ.
            Files.write(config, committed);
        }
    }
}
