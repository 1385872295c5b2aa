// Stand-in for the Pulse client platform: the registry of where blueprints are installed (a properties file).
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ClientBlueprintRegistry {

	public enum ClientBlueprintInstallState {
		UNKNOWN, INSTALLED, UNINSTALLED
	}

	public static class ClientBlueprintRegistryEntry {
		private final String blueprintID;
		public File installationFolder;
		public String profileID;
		public ClientBlueprintInstallState installed = ClientBlueprintInstallState.UNKNOWN;

		ClientBlueprintRegistryEntry(String blueprintID) {
			this.blueprintID = blueprintID;
		}

		public void save() throws IOException {
			synchronized (ClientBlueprintRegistry.class) {
				Properties properties = load();
				put(properties, blueprintID + ".installationFolder",
						installationFolder != null ? installationFolder.getAbsolutePath() : null);
				put(properties, blueprintID + ".profileID", profileID);
				put(properties, blueprintID + ".installed", installed != null ? installed.name() : null);
				File file = registryFile();
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					properties.store(out, "Client blueprint registry");
				}
			}
		}

		private static void put(Properties properties, String key, String value) {
			if (value == null) {
				properties.remove(key);
			} else {
				properties.setProperty(key, value);
			}
		}
	}

	public static ClientBlueprintRegistryEntry loadEntryFor(ClientBlueprint blueprint) {
		synchronized (ClientBlueprintRegistry.class) {
			String id = blueprint.getPrimaryID();
			Properties properties = load();
			ClientBlueprintRegistryEntry entry = new ClientBlueprintRegistryEntry(id);
			String folder = properties.getProperty(id + ".installationFolder");
			entry.installationFolder = folder != null ? new File(folder) : null;
			entry.profileID = properties.getProperty(id + ".profileID");
			entry.installed = ClientBlueprintInstallState
					.valueOf(properties.getProperty(id + ".installed", ClientBlueprintInstallState.UNKNOWN.name()));
			return entry;
		}
	}

	private static Properties load() {
		Properties properties = new Properties();
		File file = registryFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Unable to read the blueprint registry " + file, e);
			}
		}
		return properties;
	}

	private static File registryFile() {
		File dir = new File(System.getProperty("pulse.stubs.dir",
				new File(System.getProperty("java.io.tmpdir"), "pulse-stubs").getPath()));
		return new File(dir, "blueprint-registry.properties");
	}
}
