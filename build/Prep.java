// Build step run by exec-maven-plugin before Kotlin compiles (Maven has no Android plugin here):
// puts the AARs' classes on the class paths, compiles the app's and the libraries' resources with
// Debian's aapt into the apk that Robolectric loads, and writes Robolectric's test_config.properties.
// Usage: java build/Prep.java <basedir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prep {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path mainAars = target.resolve("aar/main"), testAars = target.resolve("aar/test");
        Set<String> mainNames = new TreeSet<>();
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : list(mainAars)) {
            mainNames.add(aar.getFileName().toString());
            unpack(aar, target.resolve("classes"), packages, resDirs);
        }
        for (Path aar : list(testAars))
            if (!mainNames.contains(aar.getFileName().toString()))
                unpack(aar, target.resolve("test-classes"), packages, resDirs);
        resources(packages, resDirs);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    }

    // classes.jar and libs/*.jar go into the class folder; res/ is kept for aapt with the two
    // things aapt 1 rejects rewritten; the manifest's package gets an R class.
    static void unpack(Path aar, Path classes, List<String> packages, List<Path> resDirs) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = target.resolve("aar-res/" + name);
        boolean hasRes = false;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = z.getInputStream(e)) { unjar(in, classes); }
                } else if (n.startsWith("res/")) {
                    Path out = res.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] b = z.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml") && n.startsWith("res/values")) {
                        String s = new String(b, "UTF-8");
                        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                        s = s.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
                        b = s.getBytes("UTF-8");
                    }
                    Files.write(out, b);
                    hasRes = true;
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
        }
        if (hasRes) resDirs.add(res.resolve("res"));
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")
                    && !e.getName().endsWith(".kotlin_module")) continue;   // kotlinc finds top-level functions through these
            Path out = dest.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void resources(List<String> packages, List<Path> resDirs) throws Exception {
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("robo/resources.ap_");
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        // The test manifest is the app's with the activity that Compose's test rule launches
        // (ui-test-manifest declares it, and Robolectric merges no library manifests).
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), testManifest = target.resolve("robo/AndroidManifest.xml");
        String m = Files.readString(manifest).replace("</application>",
                "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"false\" />\n    </application>");
        Files.writeString(testManifest, m);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-m",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-F", apk.toString(), "-J", gen.toString(), "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app keeps the first commit's R.java (public.xml pins its ids); aapt's copy would clash.
        Files.deleteIfExists(gen.resolve("tech/jaldaza/smartkhata/R.java"));
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + testManifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=tech.jaldaza.smartkhata\n");
    }
}
