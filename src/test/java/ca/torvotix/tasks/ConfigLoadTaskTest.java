/*
 * Tests ConfigLoadTask against a local CampusServer: each load first stores the URL under the
 * config key, then checks what AppState holds afterwards. A campus config keeps that URL and sets
 * the organization, while an institution list or an unreadable response leaves the URL null and
 * the earlier config in place.
 */
package ca.torvotix.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.torvotix.AppState;

import com.c.a.model.ConfigNode;

import standin.campus.CampusServer;

/** Loading the config from its URL: only a campus config (one with a LoginModule) is applied. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTaskTest {

	private final CampusServer server;

	/**
	 * JUnit builds a new instance for each test, so each test gets its own server, stopped again
	 * in stop().
	 */
	public ConfigLoadTaskTest() throws java.io.IOException {
		server = CampusServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private ConfigNode load(String path) {
		// Storing the URL first lets the assertions see whether loadConfig kept or cleared it.
		AppState.setValue("com.dub.app.config_url", server.baseUrl() + path);
		return new ConfigLoadTask(RuntimeEnvironment.getApplication(), server.baseUrl() + path).loadConfig();
	}

	@Test
	public void aCampusConfigIsAppliedAndAnInstitutionListIsOnlyKept() {
		assertNotNull(load("/config.xml"));
		assertEquals(server.baseUrl() + "/config.xml", AppState.getValue("com.dub.app.config_url"));
		assertEquals("Northgate Polytechnic", AppState.getValue("com.dub.app.info_organization"));

		ConfigNode institutions = load("/institutions.xml");
		assertNotNull(institutions.getNode("Northgate"));
		assertTrue(AppState.getValue("com.dub.app.institution_config").contains("Northgate"));
		// The institution list is stored but clears the URL, and the config from the first load
		// remains.
		assertNull(AppState.getValue("com.dub.app.config_url"));
		assertTrue(AppState.getValue("com.dub.app.config").contains("<LoginModule"));
	}

	@Test
	public void unreadableXmlGivesNullAndLeavesTheAppliedConfig() {
		// The attribute value is cut off, so the XML is not well formed and parsing gives null.
		assertNull(ConfigLoadTask.parseConfig("<config><LoginModule url="));
		load("/config.xml");
		assertNull(load("/alerts"));
		assertNull(AppState.getValue("com.dub.app.config_url"));
		assertTrue(AppState.getValue("com.dub.app.config").contains("<LoginModule"));
	}
}
