package de.zentarel.ticonnector.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Lists a classpath resource directory and its direct entries, either on disk or inside a possibly
 * nested jar. A jar file system that it opens stays open until close, and the temporary jar extracted
 * for it is deleted then.
 */
public class ResourceEnumerator implements AutoCloseable {

    private final FileSystem fileSystem;
    private final List<Path> files;
    private FileSystem sharedFileSystem;
    private Path temporaryJar;

    public ResourceEnumerator(@NotNull String basePath) throws IOException, URISyntaxException {
        URL url = ResourceEnumerator.class.getResource(basePath);
        // A missing resource yields an empty list and nothing to close.
        if (url == null) {
            fileSystem = null;
            files = Collections.emptyList();
        } else {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                fileSystem = getNestedFileSystems(uri);
                // Depth 1 returns the base directory itself plus its immediate children.
                files = Files.walk(fileSystem.getPath(basePath), 1).collect(Collectors.toList());
            } else {
                // The default file system is left as null so that close never touches it.
                fileSystem = null;
                files = Files.walk(Paths.get(uri), 1).collect(Collectors.toList());
            }
        }
    }

    /**
     * Opens the file system of the innermost jar of a (possibly nested) jar URI,
     * extracting intermediate nested jars into temporary files.
     */
    @NotNull
    private FileSystem getNestedFileSystems(@NotNull URI resourceUri) throws IOException {
        // E.g. "jar:file:/app.jar!/lib/inner.jar!/assets" splits into three parts: the root jar,
        // one nested jar, and the path inside it.
        String[] jarFiles = resourceUri.toString().split("!");
        URI rootJarUri = URI.create(jarFiles[0]);

        FileSystem currentFs;

        try {
            currentFs = sharedFileSystem = FileSystems.getFileSystem(rootJarUri);
        } catch ( FileSystemNotFoundException fsnf ) {
            currentFs = FileSystems.newFileSystem(rootJarUri, Collections.emptyMap());
        }

        Path currentJar = null;
        // With two parts or fewer, the root jar is already the innermost.
        if ( jarFiles.length > 2 ) {
            for ( int i = 1; i < jarFiles.length - 1; i++ ) {
                Path nestedJar = currentFs.getPath(jarFiles[i]);
                Path extractedJar = Files.createTempFile("jar-" + i, ".jar");
                Files.copy(nestedJar, extractedJar, StandardCopyOption.REPLACE_EXISTING);
                // Each level is copied out before its containing file system is closed (unless another
                // user opened it), and the previous temporary jar is then deleted.
                if ( currentFs != sharedFileSystem ) {
                    currentFs.close();
                }

                if ( currentJar != null ) {
                    Files.delete(currentJar);
                }

                currentJar = extractedJar;

                currentFs = FileSystems.newFileSystem(URI.create(
                        "jar:" + extractedJar.toUri().toString()), Collections.emptyMap());
            }
        }

        temporaryJar = currentJar;
        return currentFs;
    }

    @NotNull
    public List<Path> getFiles() {
        return files;
    }

    @NotNull
    public static ResourceEnumerator findResources(@NotNull String basePath) throws IOException, URISyntaxException {
        return new ResourceEnumerator(basePath);
    }

    @Override
    public void close() throws Exception {
        if ( fileSystem != null && fileSystem != sharedFileSystem ) {
            fileSystem.close();
        }
        if ( temporaryJar != null ) {
            Files.delete(temporaryJar);
        }
    }
}
