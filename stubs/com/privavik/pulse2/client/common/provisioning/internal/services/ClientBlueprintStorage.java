// Stand-in for the Pulse client platform: the latest and installed snapshots of blueprints on disk, with timestamps.
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Files {@code <id>.latest.xml} and {@code <id>.installed.xml} in the folder {@code blueprints} of the stubs
 * folder (system property {@code pulse.stubs.dir}, default {@code <tmp>/pulse-stubs}). Every write makes the
 * file's timestamp newer than before, so a change by anyone is seen by comparing timestamps.
 */
public class ClientBlueprintStorage {

	private static final String LATEST = ".latest.xml";
	private static final String INSTALLED = ".installed.xml";

	public static void saveLatestSnapshot(IClientBlueprintMeta meta) throws IOException {
		save(meta, file(meta.getPrimaryID(), LATEST), false);
	}

	/** Written at installation: the meta as installed, with the bundles installed for it. */
	public static void saveInstalledSnapshot(IClientBlueprintMeta meta) throws IOException {
		save(meta, file(meta.getPrimaryID(), INSTALLED), true);
	}

	/** -1 when the blueprint has no installed snapshot. */
	public static long getOnDiskInstalledTimestamp(String id) {
		return timestamp(file(id, INSTALLED));
	}

	/** -1 when the blueprint has no latest snapshot. */
	public static long getOnDiskLatestTimestamp(String id) {
		return timestamp(file(id, LATEST));
	}

	/**
	 * The blueprint as it was installed, its software resolved against its catalog; null when it has none, or a
	 * FileNotFoundException when {@code required}.
	 */
	public static IClientBlueprintMeta getInstalledProfileSnapshot(String id, boolean required) throws IOException {
		ClientBlueprint snapshot = read(file(id, INSTALLED));
		if (snapshot == null && required) {
			throw new FileNotFoundException("No installed snapshot of " + id);
		}
		if (snapshot != null) {
			ClientCatalogServices.resolveSoftware(snapshot, snapshot);
		}
		return snapshot;
	}

	/** The latest snapshot of the blueprint, or null when it has none. */
	public static ClientBlueprint readLatestSnapshot(String id) throws IOException {
		return read(file(id, LATEST));
	}

	/** The IDs of all blueprints with a latest snapshot. */
	public static List<String> getLatestSnapshotIDs() {
		List<String> ids = new ArrayList<String>();
		String[] names = folder().list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(LATEST)) {
					ids.add(decode(name.substring(0, name.length() - LATEST.length())));
				}
			}
		}
		return ids;
	}

	public static synchronized void deleteLatestSnapshot(String id) {
		file(id, LATEST).delete();
	}

	public static synchronized void deleteInstalledSnapshot(String id) {
		file(id, INSTALLED).delete();
	}

	private static synchronized void save(IClientBlueprintMeta meta, File file, boolean withBundles)
			throws IOException {
		Element snapshot = ClientBlueprint.newSnapshotElement();
		ClientBlueprint.writeSnapshot(meta, snapshot, withBundles);
		long previous = timestamp(file);
		file.getParentFile().mkdirs();
		File temp = new File(file.getParentFile(), file.getName() + ".tmp");
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(snapshot.getOwnerDocument()), new StreamResult(temp));
		} catch (Exception e) {
			throw new IOException("Unable to write " + file, e);
		}
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		file.setLastModified(Math.max(System.currentTimeMillis(), previous + 1));
	}

	private static synchronized ClientBlueprint read(File file) throws IOException {
		long timestamp = timestamp(file);
		if (timestamp == -1) {
			return null;
		}
		try {
			Element snapshot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getDocumentElement();
			return new ClientBlueprint(snapshot, timestamp);
		} catch (Exception e) {
			throw new IOException("Unable to read " + file, e);
		}
	}

	private static long timestamp(File file) {
		return file.exists() ? file.lastModified() : -1;
	}

	private static File file(String id, String suffix) {
		try {
			return new File(folder(), URLEncoder.encode(id, "UTF-8") + suffix);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String name) {
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static File folder() {
		File stubs = new File(System.getProperty("pulse.stubs.dir",
				new File(System.getProperty("java.io.tmpdir"), "pulse-stubs").getPath()));
		return new File(stubs, "blueprints");
	}
}
