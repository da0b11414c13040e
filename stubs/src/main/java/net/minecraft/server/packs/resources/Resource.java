// Stand-in for Minecraft's Resource: one file of a resource or data pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Resource {
	private final String packId;
	private final URL url;

	public Resource(String packId, URL url) {
		this.packId = packId;
		this.url = url;
	}

	/** The pack (class-path entry) the file comes from. */
	public String sourcePackId() {
		return packId;
	}

	public InputStream open() throws IOException {
		return url.openStream();
	}

	public BufferedReader openAsReader() throws IOException {
		return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
	}
}
