/*
 * Tests the two controls from ResourceBundleControl by writing one properties file into a
 * temporary folder and loading it through a class loader that sees only that folder. One test
 * checks that non-ASCII text stored as UTF-8 comes back unchanged. The other checks that the UTF-8
 * control does not fall back to the default locale, while the default control does.
 */
package org.torvalor.geodata.common.server.resourcebundle;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBundleControlTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Writes inContent as UTF-8 under the temporary root and returns a loader with a null parent,
	 * so bundles are looked up only in that folder and never on the test class path; the rule
	 * gives each test a fresh folder.
	 */
	private ClassLoader bundles(String inFile, String inContent) throws Exception {
		File dir = m_folder.getRoot();
		Files.write(new File(dir, inFile).toPath(), inContent.getBytes(StandardCharsets.UTF_8));
		return new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
	}

	@Test
	public void readsPropertiesAsUTF8() throws Exception {
		ClassLoader loader = bundles("Messages.properties", "greeting=Grüße från Göteborg\n");
		ResourceBundle rb = ResourceBundle.getBundle("Messages", Locale.ROOT, loader, ResourceBundleControl.getUTF8Control());
		Assert.assertEquals("Grüße från Göteborg", rb.getString("greeting"));
	}

	@Test
	public void hasNoFallbackLocale() throws Exception {
		ClassLoader loader = bundles("Messages_en.properties", "greeting=hello\n");
		// The JVM-wide default locale is switched to ENGLISH for this test, and the finally block
		// restores it so later tests see the old value.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		try {
			// No Messages_de file exists, so the default control falls back to the default locale
			// ENGLISH and Messages_en answers "hello".
			Assert.assertEquals("hello", ResourceBundle.getBundle("Messages", Locale.GERMAN, loader,
					ResourceBundleControl.getDefaultControl()).getString("greeting"));
			// The UTF-8 control must throw MissingResourceException here; if it fell back as the
			// default control does, the fail line is reached.
			ResourceBundle.getBundle("Messages", Locale.GERMAN, loader, ResourceBundleControl.getUTF8Control());
			Assert.fail("no fallback to the default locale");
		} catch (MissingResourceException expected) {
		} finally {
			Locale.setDefault(saved);
		}
	}
}
