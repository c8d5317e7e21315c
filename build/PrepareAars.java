/*
 * Makes AAR dependencies usable by a plain JVM build. For each scope it extracts every AAR under
 * target/aar-unpacked and copies the class files of its jars into one class directory. It also
 * records the AAR's res directory and, when its classes refer to their own R, its package. Both
 * scopes fill the same two lists, and one aapt run then generates R sources for the app and every
 * recorded package and packs the resource apk.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class
 * path, so this unpacks the AARs that maven-dependency-plugin copied to target/aar/main and
 * target/aar/test. Their classes.jar and libs/*.jar go into target/classes (for test AARs into
 * target/test-aar-classes, which surefire adds to the test class path); then Debian's aapt makes
 * R for the app and for every library whose classes use their own R, and the resource apk that
 * Robolectric reads.
 *
 * Arguments: the project's base directory, the framework-res.apk to compile against.
 */
public class PrepareAars {
    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(base, "target");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Main AARs are unpacked first, so their res directories come before the test AARs' on
        // aapt's command line; a package found in both scopes is recorded once.
        unpackAll(new File(target, "aar/main"), new File(target, "classes"), target, resDirs, packages);
        unpackAll(new File(target, "aar/test"), new File(target, "test-aar-classes"), target, resDirs, packages);

        File gen = new File(target, "generated-sources/r");
        gen.mkdirs();
        // -f overwrites earlier output and -m writes R.java into package-named directories under
        // -J. --auto-add-overlay lets the later -S directories add resources the app's own res
        // lacks instead of failing, and -I compiles against the given framework apk.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(base, "src/main/AndroidManifest.xml").getPath(),
                "-I", args[1],
                "-S", new File(base, "src/main/res").getPath()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(Arrays.asList("-A", new File(base, "src/main/assets").getPath()));
        // --extra-packages takes a colon-separated list, such as a.b:c.d for two libraries, and
        // aapt writes an R class for each of them as well.
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(Arrays.asList("-J", gen.getPath(), "-F", new File(target, "resources.ap_").getPath()));
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build and
        // reports the full command so it can be rerun by hand.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
    }

    private static void unpackAll(File aarDir, File classesDir, File target, List<String> resDirs,
                                  List<String> packages) throws IOException {
        // listFiles gives null when the directory is missing, as when a scope has no AARs; then
        // nothing is unpacked and classesDir is not created.
        File[] aars = aarDir.listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        // Sorting fixes the order, because class files of later jars overwrite same-named ones in
        // classesDir, and the res directories are collected in this order.
        Arrays.sort(aars);
        classesDir.mkdirs();
        for (File aar : aars) {
            // For example foo-1.0.aar unpacks to target/aar-unpacked/foo-1.0.
            File out = new File(target, "aar-unpacked/" + aar.getName().replace(".aar", ""));
            File done = new File(out, ".done");
            // The marker is created only after all jars are copied, so an interrupted run, or an
            // AAR newer than its marker, is unpacked again. When extraction is skipped, res and
            // package are still collected below.
            if (!done.exists() || done.lastModified() < aar.lastModified()) {
                unzip(Files.readAllBytes(aar.toPath()), out);
                File[] jars = new File(out, "libs").listFiles((dir, name) -> name.endsWith(".jar"));
                List<File> all = new ArrayList<>(Arrays.asList(jars == null ? new File[0] : jars));
                // classes.jar goes last, so its classes overwrite same-named ones from libs.
                all.add(new File(out, "classes.jar"));
                for (File jar : all) {
                    if (jar.exists()) unzip(Files.readAllBytes(jar.toPath()), classesDir);
                }
                done.createNewFile();
            }
            File res = new File(out, "res");
            String[] resChildren = res.list();
            // An absent or empty res directory is left off the aapt command.
            if (resChildren != null && resChildren.length > 0) resDirs.add(res.getPath());
            String pkg = manifestPackage(new File(out, "AndroidManifest.xml"));
            File classesJar = new File(out, "classes.jar");
            // A library whose manifest has no package, or whose classes never mention its R, gets
            // no generated R.
            if (pkg != null && classesJar.exists() && usesOwnR(classesJar, pkg) && !packages.contains(pkg)) {
                packages.add(pkg);
            }
        }
    }

    /** True when some class of the jar names the library's own R class. */
    private static boolean usesOwnR(File jar, String pkg) throws IOException {
        // Class files name classes in internal form with slashes, and R's fields live in nested
        // classes such as R$id, so package a.b is sought as the bytes a/b/R$.
        byte[] needle = (pkg.replace('.', '/') + "/R$").getBytes(StandardCharsets.UTF_8);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Each class entry is read whole and searched, and the first hit ends the scan.
                if (entry.getName().endsWith(".class") && indexOf(readAll(zip), needle) >= 0) return true;
            }
        }
        return false;
    }

    private static String manifestPackage(File manifest) throws IOException {
        // A missing manifest gives null; otherwise the first package attribute in the text is
        // taken, wherever it appears.
        if (!manifest.exists()) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    private static void unzip(byte[] zipBytes, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(zipBytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // An entry whose normalized path lies outside dir, such as ../x, is skipped.
                if (!file.toPath().normalize().startsWith(dir.toPath().normalize())) continue;
                // The name test drops the jar manifest and signature files directly under
                // META-INF, such as META-INF/CERT.RSA. META-INF/services/x is kept because [^/]+
                // matches no slash.
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (!entry.getName().matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA))")) {
                    // Parents are made here because a zip need not list its directory entries.
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), readAll(zip));
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the end of the stream; on a ZipInputStream that is the end of the current
        // entry.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] haystack, byte[] needle) {
        // Plain search for the first index where needle occurs, or -1. When needle is longer than
        // haystack the loop never runs; for haystack abcR$ and needle R$ it returns 3.
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
