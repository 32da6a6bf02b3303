/*
 * Static, stateless pass-throughs that hand each argument unchanged to one java.nio.file.Files
 * call, one Process call or one exception constructor, and return that call's result as is. No
 * method keeps state or depends on call order, and IOExceptions from the underlying calls reach
 * the caller unchanged.
 */
package org.webrtc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

public final class RenderSynchronizer$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the number of bytes written; the output stream is left open.
     */
    public static long copyToStream(Path path, OutputStream outputStream) throws IOException {
        return Files.copy(path, outputStream);
    }

    /**
     * Decodes the file as UTF-8, the default charset for this Files overload.
     */
    public static BufferedReader newBufferedReader(Path path) throws IOException {
        return Files.newBufferedReader(path);
    }

    public static BufferedWriter newBufferedWriter(Path path, OpenOption[] options) throws IOException {
        return Files.newBufferedWriter(path, options);
    }

    /**
     * Returns the same Process it was given, so calls can be chained.
     */
    public static Process destroyProcessForcibly(Process process) {
        return process.destroyForcibly();
    }

    /**
     * Can return null when no installed detector recognizes the file.
     */
    public static String probeContentType(Path path) throws IOException {
        return Files.probeContentType(path);
    }

    public static SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>[] attributes) throws IOException {
        return Files.newByteChannel(path, options, attributes);
    }

    public static DirectoryStream<Path> newDirectoryStream(Path path, DirectoryStream.Filter<? super Path> filter) throws IOException {
        return Files.newDirectoryStream(path, filter);
    }

    public static NoSuchFileException createNoSuchFileException(String file) {
        return new NoSuchFileException(file);
    }

    /**
     * Returns the starting path; the visitor's return values decide which subtrees are skipped or
     * whether the walk stops early.
     */
    public static Path walkFileTree(Path path, FileVisitor<? super Path> visitor) throws IOException {
        return Files.walkFileTree(path, visitor);
    }

    public static List<String> readAllLines(Path path) throws IOException {
        return Files.readAllLines(path);
    }

    /**
     * The returned stream keeps the file open until it is closed, so callers should use
     * try-with-resources; the find, walk and list wrappers below share this rule.
     */
    public static Stream<String> lines(Path path) throws IOException {
        return Files.lines(path);
    }

    public static Stream<Path> findPaths(Path path, int maxDepth, BiPredicate<Path, BasicFileAttributes> matcher, FileVisitOption[] options) throws IOException {
        return Files.find(path, maxDepth, matcher, options);
    }

    /**
     * A maxDepth of 0 yields only the starting path, and 1 adds its direct entries.
     */
    public static Stream<Path> walkToDepth(Path path, int maxDepth, FileVisitOption[] options) throws IOException {
        return Files.walk(path, maxDepth, options);
    }

    public static Stream<Path> walkTree(Path path, FileVisitOption[] options) throws IOException {
        return Files.walk(path, options);
    }

    public static Stream<Path> listDirectory(Path path) throws IOException {
        return Files.list(path);
    }
}
