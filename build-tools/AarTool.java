/*
 * main does the work in one pass. It lists each AAR folder in sorted order and hands every AAR to
 * unpack, collecting the resource folders and manifest packages unpack reports. It then runs aapt
 * once and writes the test properties last. unpack streams each AAR without extracting it: class
 * jars go to unjar, manifest text to PACKAGE, and res/ XML through rewrite. unjar passes class
 * files through jetify, which edits only UTF8 constant-pool entries using the JETIFIER pairs and
 * copies everything else byte for byte.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) in generate-sources:
 * unpacks the classes of every AAR that copy-dependencies put in target/aars/main into target/classes
 * (target/aars/test into target/test-classes), copies each AAR's res/ aside with the rewrites Debian's
 * aapt needs, runs aapt on the app's manifest and res/ plus the libraries' resources, which writes the
 * R classes into target/generated-sources/aapt and the resource package Robolectric loads, and writes
 * Robolectric's test_config.properties pointing at that package. Classes that still name the old support
 * library (Glide 4.8, which the app's generated Glide classes were written against) are jetified on the way:
 * their constant pool is rewritten to the AndroidX names, as Android's Jetifier does.
 *
 * Arguments: project base dir, build dir, framework-res.apk.
 */
public class AarTool {
    /**
     * Captures the value of the first package="..." attribute in an AAR's manifest text; unpack
     * returns it, or null when there is none.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Prefix pairs applied in order to each constant-pool string. The Pools pair must stay before
     * the general v4/util/ pair: android/support/v4/util/Pools$SimplePool becomes
     * androidx/core/util/Pools$SimplePool and no longer matches the later prefix, while
     * android/support/v4/util/ArrayMap becomes androidx/collection/ArrayMap. No replacement is
     * longer than its source prefix (v7/ keeps 19 characters, the rest shrink), so a rewritten
     * entry never grows.
     */
    private static final String[][] JETIFIER = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/app/", "androidx/fragment/app/"},
            {"android/support/v4/content/", "androidx/core/content/"},
            {"android/support/v4/util/Pools", "androidx/core/util/Pools"},
            {"android/support/v4/util/", "androidx/collection/"},
            {"android/support/v7/", "androidx/appcompat/"},
    };

    public static void main(String[] args) throws Exception {
        // Arguments are read by position with no check; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/aapt");
        Path apk = target.resolve("aapt/resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());

        // The app's own manifest and res/ come first, and each library res/ is appended as another
        // -S. --auto-add-overlay lets those later folders add resources the earlier ones lack, and
        // -m with -J writes R.java under package folders in gen.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes, "-m",
                "-J", gen.toString(), "-F", apk.toString(), "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // Sorted order fixes the -S order, and also which AAR wins when two hold the same class
        // path, since later writes overwrite earlier ones.
        for (Path aar : list(target.resolve("aars/main"))) {
            // For example, target/aars/main/foo-1.2.aar maps to target/aar-res/foo-1.2/res.
            Path res = resRoot.resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
            String pkg = unpack(aar, classes, res);
            // The folder exists only if unpack wrote at least one res/ file, so a code-only AAR
            // adds neither a -S nor a package.
            if (Files.isDirectory(res)) {
                command.add("-S");
                command.add(res.toString());
                // Deduplicated because two AARs can share a manifest package.
                if (pkg != null && !packages.contains(pkg)) {
                    packages.add(pkg);
                }
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // Test AARs pass no resource folder, so their res/ entries are skipped and the
            // returned package is dropped.
            unpack(aar, testClasses, null);
        }
        // aapt also writes an R class for each colon-separated package.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output to the build log. waitFor blocks until aapt exits, and any
        // non-zero status stops the build with the full command line in the message.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
        // Written only after aapt succeeds, so the properties never name a package that was not
        // built. Absolute paths keep them valid whatever folder the tests run from.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.anywhere.link\n");
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder, for example when there are no test AARs, gives an empty list rather
        // than an error.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Unpacks classes.jar and libs/*.jar into classesDir, res/ (rewritten) into resDir; returns the manifest package. */
    private static String unpack(Path aar, Path classesDir, Path resDir) throws IOException {
        String pkg = null;
        // Entries are read in archive order from one stream; getNextEntry skips whatever part of
        // an entry a branch leaves unread.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                // The main classes.jar and any jar under libs/ all go into the same classes
                // folder.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unjar(zip, classesDir);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    pkg = m.find() ? m.group(1) : null;
                } else if (resDir != null && name.startsWith("res/")) {
                    // Strips the res/ prefix: res/values/values.xml becomes
                    // resDir/values/values.xml.
                    Path out = resDir.resolve(name.substring(4));
                    Files.createDirectories(out.getParent());
                    // Only XML is read as text and rewritten. Images and other binaries are
                    // streamed unchanged, replacing any copy left by an earlier run.
                    if (name.endsWith(".xml")) {
                        Files.writeString(out, rewrite(name, new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                    } else {
                        Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return pkg;
    }

    /** The three rewrites aapt1 needs on library resources. */
    private static String rewrite(String name, String xml) {
        // Values files and layout files get different rewrites; other folders, such as drawable
        // XML, pass through as read.
        if (name.startsWith("res/values")) {
            // <id name="foo"/> becomes <item type="id" name="foo"/>. Only the self-closing form
            // with name as its sole attribute matches.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // Drops the format from declarations of android: attributes, in either attribute
            // order. For example, <attr format="color" name="android:textColor" becomes <attr
            // name="android:textColor". Attributes without the android: prefix keep their format.
            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
            xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
        } else if (name.startsWith("res/layout")) {
            // Every "@id/ reference in a layout becomes "@+id/, which declares the id even if no
            // values file does.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    private static void unjar(InputStream in, Path dir) throws IOException {
        // The AAR stream is wrapped but not closed, because closing would also close the outer
        // stream; this reader ends at the end of the current AAR entry.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Jar manifests, signatures and module-info.class stay out of the shared classes
            // folder, where every jar's copy would land at the same path.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") || e.getName().equals("module-info.class")) {
                continue;
            }
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            byte[] bytes = jar.readAllBytes();
            // Only class files go through jetify; other entries are written as read. Files.write
            // replaces an existing file, so a later jar's copy of a path wins.
            Files.write(out, e.getName().endsWith(".class") ? jetify(bytes) : bytes);
        }
    }

    /** Rewrites the support-library names in a class file's constant pool (UTF8 entries) to AndroidX. */
    static byte[] jetify(byte[] bytes) throws IOException {
        // A quick test on the raw bytes. ISO-8859-1 maps each byte to one char, so an ASCII name
        // inside any UTF8 entry shows up as is, and classes without one are returned untouched.
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains("android/support/")) {
            return bytes;
        }
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes));
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream(bytes.length + 256);
        java.io.DataOutputStream out = new java.io.DataOutputStream(buffer);
        // Copies the four-byte magic number, then the minor and major version, also four bytes
        // together.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        // Constant-pool slots run from 1 to count-1. The count is written unchanged because no
        // entry is added or removed.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    // A UTF8 entry is stored with a two-byte length in the modified UTF-8 that
                    // readUTF and writeUTF use, so writeUTF recomputes the length after the
                    // replacements.
                    String text = in.readUTF();
                    for (String[] pair : JETIFIER) {
                        text = text.replace(pair[0], pair[1]);
                    }
                    out.writeUTF(text);
                    break;
                // A long or double takes eight bytes and two slots, hence the extra i++; without
                // it the loop would read one entry past the pool.
                case 5: case 6:
                    out.writeLong(in.readLong());
                    i++;
                    break;
                // Class, String, MethodType, Module and Package entries each hold one two-byte
                // index.
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                // A MethodHandle entry holds a one-byte kind followed by a two-byte index.
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                default:
                    // The remaining tags (Integer, Float, the field, method and interface-method
                    // refs, NameAndType, Dynamic and InvokeDynamic) each carry exactly four bytes.
                    out.writeInt(in.readInt());
            }
        }
        // Everything after the pool refers to entries by index, and no index changes, so the rest
        // of the class is copied byte for byte.
        out.write(in.readAllBytes());
        return buffer.toByteArray();
    }
}
