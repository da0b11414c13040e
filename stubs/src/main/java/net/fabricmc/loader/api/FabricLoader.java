// Stand-in for Fabric's FabricLoader: the mods loaded are the one whose fabric.mod.json is on the class path; the
// game folder is run/ under the working directory, its config/ a plain folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private final Set<String> mods = new HashSet<>();

	private FabricLoader() {
		try {
			for (var url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (InputStream in = url.openStream()) {
					mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
							.getAsJsonObject().get("id").getAsString());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mods.add("minecraft");
		mods.add("fabricloader");
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return Path.of("run").toAbsolutePath();
	}

	/** The config folder, made if missing. */
	public Path getConfigDir() {
		Path dir = getGameDir().resolve("config");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return dir;
	}

	public boolean isModLoaded(String id) {
		return mods.contains(id);
	}
}
