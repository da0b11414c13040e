// Stand-in for Minecraft's ResourceManager: the class path's data/ (server) or assets/ (client) folder as one pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
	private final String root;

	/** {@code root} is "data" or "assets". */
	public ResourceManager(String root) {
		this.root = root;
	}

	public Optional<Resource> getResource(Identifier id) {
		URL url = getClass().getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
		return Optional.ofNullable(url).map(Resource::new);
	}

	/** Every file under {@code <root>/<namespace>/<folder>/} whose id passes {@code filter}, sorted by id. */
	public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
		Map<Identifier, Resource> out = new TreeMap<>();
		try {
			for (URL url : Collections.list(getClass().getClassLoader().getResources(root))) {
				URI uri = url.toURI();
				Path base = "jar".equals(uri.getScheme()) ? jarFileSystem(uri).getPath(root) : Path.of(uri);
				try (Stream<Path> files = Files.walk(base)) {
					files.filter(Files::isRegularFile).forEach(file -> {
						Path rel = base.relativize(file);
						if (rel.getNameCount() < 2) {
							return;
						}
						String path = rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
						Identifier id = Identifier.fromNamespaceAndPath(rel.getName(0).toString(), path);
						if (path.startsWith(folder + "/") && filter.test(id)) {
							getResource(id).ifPresent(r -> out.put(id, r));
						}
					});
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	private static FileSystem jarFileSystem(URI uri) throws IOException {
		try {
			return FileSystems.getFileSystem(uri);
		} catch (FileSystemNotFoundException e) {
			return FileSystems.newFileSystem(uri, Map.of());
		}
	}
}
