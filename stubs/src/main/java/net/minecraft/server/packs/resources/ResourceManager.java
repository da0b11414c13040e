// Stand-in for Minecraft's ResourceManager: the class path's data/ (server) or assets/ (client) folders, each
// class-path entry one pack.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * Minecraft's ResourceManager is an interface fed by loaded packs; this class reads the class
 * loader instead.
 */
public class ResourceManager {
	private final String root;

	/** {@code root} is "data" or "assets". */
	public ResourceManager(String root) {
		this.root = root;
	}

	public Optional<Resource> getResource(Identifier id) {
		// Minecraft returns the file from the highest-priority pack that holds it; the class
		// loader here gives the first class-path entry holding it.
		URL url = getClass().getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
		return Optional.ofNullable(url).map(u -> new Resource("classpath", u));
	}

	/** Every file under {@code <root>/<namespace>/<folder>/} whose id passes {@code filter}, sorted by id. */
	public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
		Map<Identifier, Resource> out = new TreeMap<>();
		listResourceStacks(folder, filter).forEach((id, stack) -> out.put(id, stack.get(0)));
		return out;
	}

	/** Like listResources, with every class-path entry (pack) that holds the file, in class-path order. */
	public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
		Map<Identifier, List<Resource>> out = new TreeMap<>();
		try {
			for (URL url : Collections.list(getClass().getClassLoader().getResources(root))) {
				URI uri = url.toURI();
				Path base = "jar".equals(uri.getScheme()) ? jarFileSystem(uri).getPath(root) : Path.of(uri);
				try (Stream<Path> files = Files.walk(base)) {
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						Path rel = base.relativize(file);
						if (rel.getNameCount() < 2) {
							continue;
						}
						String path = rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
						Identifier id = Identifier.fromNamespaceAndPath(rel.getName(0).toString(), path);
						if (path.startsWith(folder + "/") && filter.test(id)) {
							out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(url.toString(), file.toUri().toURL()));
						}
					}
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
