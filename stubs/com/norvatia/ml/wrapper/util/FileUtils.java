// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Folder removal and zipping with java.util.zip.
 */
public class FileUtils {

    /**
     * Removes the folder with everything in it; a missing folder is left alone.
     */
    public static void deleteDirectory(String path) throws MLException {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path each : paths) {
                Files.delete(each);
            }
        } catch (IOException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not delete " + path + " : " + e.getMessage() + " !", e);
        }
    }

    /**
     * Zips the files of the folder, with entry names relative to it, into zipPath (replaced).
     */
    public static void zipFolder(String sourceFolder, String zipPath) throws MLException {
        Path source = Paths.get(sourceFolder).toAbsolutePath();
        Path zip = Paths.get(zipPath).toAbsolutePath();
        if (!Files.isDirectory(source)) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Folder to zip not found : " + sourceFolder + " !", null);
        }
        try {
            if (zip.getParent() != null) {
                Files.createDirectories(zip.getParent());
            }
            Path temp = Files.createTempFile(zip.getParent(), "model", ".zip.tmp");
            try (Stream<Path> walk = Files.walk(source);
                 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp.toFile()))) {
                List<Path> paths = walk.filter(p -> !p.equals(source) && !p.equals(zip) && !p.equals(temp))
                        .sorted().collect(Collectors.toList());
                for (Path each : paths) {
                    String name = source.relativize(each).toString().replace(File.separatorChar, '/');
                    if (Files.isDirectory(each)) {
                        out.putNextEntry(new ZipEntry(name + "/"));
                        out.closeEntry();
                    } else {
                        out.putNextEntry(new ZipEntry(name));
                        Files.copy(each, out);
                        out.closeEntry();
                    }
                }
            } catch (IOException e) {
                Files.deleteIfExists(temp);
                throw e;
            }
            Files.move(temp, zip, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not zip " + sourceFolder + " : " + e.getMessage() + " !", e);
        }
    }

    /**
     * Unpacks a zip made by zipFolder into the destination folder, replacing files of the same name.
     * A missing zip (e.g. a model that was never zipped because it is kept locally) is no error: nothing
     * happens.
     */
    public static void unzipFolder(String zipPath, String destinationFolder) throws MLException {
        File zip = new File(zipPath);
        if (!zip.isFile()) {
            return;
        }
        Path destination = Paths.get(destinationFolder).toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            Files.createDirectories(destination);
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                in.closeEntry();
            }
        } catch (IOException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not unzip " + zipPath + " : " + e.getMessage() + " !", e);
        }
    }
}
