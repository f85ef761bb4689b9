// Single-file Java program (JDK 11+ source launcher): java tools/AarPrep.java key=value ...
// 1. unpacks every *.aar in aarDir: classes.jar (+ libs/*.jar) -> classesDir, res/ -> workDir/<aar>/res
//    (dropping -vNN folders above maxSdk, rewriting what Debian's aapt 1 can't read: <macro>, <id>,
//     format= on android: attrs, android attrs newer than the framework inside declare-styleable)
// 2. runs aapt package: app res first, then the libraries; R.java for the app and every AAR package
// 3. writes com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs the whole preparation from main through static helpers. Two pieces of static state are
 * shared: the argument map, and the path of the first class file extracted. writeStamp stores that
 * path as the stamp's first line, so a later run can check that the classes output still has
 * content.
 */
public class AarPrep {
  /**
   * Holds the key=value arguments, split at the first '='; when a key appears twice, the later
   * value wins.
   */
  static Map<String, String> a = new HashMap<>();
  /**
   * Returns the argument or the given default; a null default makes the argument required, so
   * arg("workDir", null) without that key throws "missing workDir=". An empty default such as ""
   * is returned as is.
   */
  static String arg(String k, String def) { String v = a.get(k); if (v == null && def == null) throw new IllegalArgumentException("missing " + k + "="); return v == null ? def : v; }

  // android: attributes that the API 29 framework lacks; declared instead as app attrs named android_X,
  // so that aapt still generates R.styleable.<S>_android_X (the field the library's bytecode reads).
  static final Map<String, String> NEWER_ANDROID_ATTRS = Map.of("lStar", "float");
  /**
   * foregroundServiceType flags that are removed from the manifest copy handed to aapt.
   */
  static final Set<String> NEWER_FGS_TYPES = Set.of("microphone", "camera");

  /**
   * Captures the macro name and its body lazily across newlines, so several macros in one file
   * match separately.
   */
  static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * Matches both the self-closing and the empty-element form of <id name="x">; fixValues turns
   * both into <item type="id">.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  /**
   * Accepts format= before or after name=; depending on which alternative matched, group 1 or
   * group 2 holds the android: name.
   */
  static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"|<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"");
  static final Pattern FORWARD_ID = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"");
  /**
   * Only matches values ending in %, optionally %p, such as 30% or -50%p; a plain number like 12
   * is left untouched.
   */
  static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  /**
   * The number must be followed by '-' or the end of the folder name, e.g. values-v31 gives 31 and
   * drawable-v21-night gives 21.
   */
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");

  public static void main(String[] args) throws Exception {
    // An argument with no '=' makes indexOf return -1, so substring(0, -1) throws.
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path aarDir = Paths.get(arg("aarDir", null)), work = Paths.get(arg("workDir", null)), classes = Paths.get(arg("classesDir", null));
    int maxSdk = Integer.parseInt(arg("maxSdk", "29"));
    List<Path> aars = new ArrayList<>();
    // A missing aarDir is not an error: the list stays empty and the run continues with zero
    // libraries.
    if (Files.isDirectory(aarDir)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
    // Sorting makes the fingerprint independent of the order in which the directory is listed.
    Collections.sort(aars);
    // up-to-date check: same AARs, same app res/manifest/assets, same arguments, outputs still there -> nothing to do
    StringBuilder fp = new StringBuilder(String.join(" ", args)).append('\n');
    // An AAR counts by path and size only; a rebuilt AAR of identical size is not noticed.
    for (Path p : aars) fp.append(p).append(' ').append(Files.size(p)).append('\n');
    for (String k : List.of("manifest", "res", "assets")) {
      if (!a.containsKey(k) || a.get(k).isEmpty() || !Files.exists(Paths.get(a.get(k)))) continue;
      // App inputs count by path, modification time and size (0 for directories), in sorted walk
      // order; an IOException is wrapped so it can leave the lambda.
      try (var w = Files.walk(Paths.get(a.get(k)))) { w.sorted().forEach(p -> { try { fp.append(p).append(' ').append(Files.getLastModifiedTime(p)).append(' ').append(Files.isDirectory(p) ? 0 : Files.size(p)).append('\n'); } catch (IOException e) { throw new UncheckedIOException(e); } }); }
    }
    Path stamp = work.resolve(".stamp");
    List<Path> outputs = new ArrayList<>(List.of(classes));
    // With a manifest, the apk, the gen directory and the test config file must also exist for the
    // run to be skipped.
    if (a.containsKey("manifest")) outputs.addAll(List.of(Paths.get(arg("apk", null)), Paths.get(arg("genDir", null)), Paths.get(arg("testConfigDir", null)).resolve("com/android/tools/test_config.properties")));
    String sample = null;
    if (Files.exists(stamp)) {
      List<String> old = Files.readAllLines(stamp);
      sample = old.isEmpty() ? null : old.get(0);
      // The stamp holds the sample class path on its first line and the fingerprint after it. A
      // recorded sample class must still exist, so an emptied classes directory forces a rerun
      // even though the directory is there.
      if (String.join("\n", old.subList(Math.min(1, old.size()), old.size())).equals(fp.toString().trim())
          && outputs.stream().allMatch(Files::exists) && (sample == null || sample.isEmpty() || Files.exists(Paths.get(sample)))) {
        System.out.println("[aar-prep] up to date (" + aars.size() + " AARs): " + stamp);
        return;
      }
    }
    // resource priority among libraries: names listed in 'first' (comma-separated prefixes) come first, then alphabetical
    List<String> first = Arrays.asList(arg("first", "").split(","));
    // The key is the index of the first prefix in 'first' that starts the file name; unmatched
    // files get first.size(), and ties fall back to the path. With first=core,appcompat:
    // core-1.aar gets 0, appcompat-1.aar gets 1, foo.aar gets 2. Empty prefixes, as from first="",
    // are ignored.
    aars.sort(Comparator.comparingInt((Path p) -> { String n = p.getFileName().toString(); for (int i = 0; i < first.size(); i++) if (!first.get(i).isEmpty() && n.startsWith(first.get(i))) return i; return first.size(); }).thenComparing(Path::toString));

    // pass 1: macros (aapt2-only feature) from all libraries
    Map<String, String> macros = new HashMap<>();
    // Macros are collected from every AAR before unpacking, so a reference in one library can use
    // a definition from another; a later library replaces an earlier macro of the same name.
    for (Path aar : aars) try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
          Matcher m = MACRO_DEF.matcher(read(z, e)); while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
      }
    }
    // pass 2: unpack
    List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
    Map<String, Set<String>> libSymbols = new TreeMap<>();
    Set<String> dropped = new TreeSet<>();
    Files.createDirectories(classes);
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path out = work.resolve(name);
      // The per-AAR output is cleared first, so files from an earlier run cannot reach aapt.
      deleteTree(out);
      boolean hasRes = false;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        ZipEntry man = z.getEntry("AndroidManifest.xml");
        String libPkg = null;
        // The library package is read from the manifest's package attribute; without it, the AAR
        // gets no R class.
        if (man != null) { Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(z, man)); if (m.find()) libPkg = m.group(1); }
        ZipEntry rtxt = z.getEntry("R.txt");
        if (libPkg != null && rtxt != null) {
          Set<String> syms = new LinkedHashSet<>();
          // An R.txt line looks like "int anim abc_fade_in 0x7f010000"; fields 1 and 2 form the
          // key "anim abc_fade_in", and lines with fewer than three fields are skipped.
          for (String line : read(z, rtxt).split("\n")) { String[] f = line.trim().split("\\s+"); if (f.length >= 3) syms.add(f[1] + " " + f[2]); }
          // Two AARs with the same package merge into one symbol set, though the package is added
          // to 'packages' once per AAR.
          if (!syms.isEmpty()) { packages.add(libPkg); libSymbols.computeIfAbsent(libPkg, k -> new LinkedHashSet<>()).addAll(syms); }
        }
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          // Every jar is unpacked into the one shared classesDir, so a class at the same path in a
          // later AAR overwrites the earlier one.
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (ZipInputStream jin = new ZipInputStream(z.getInputStream(e))) { unjar(jin, classes); }
          } else if (n.startsWith("res/") && a.containsKey("manifest")) {
            String dir = n.split("/")[1];
            Matcher vq = VERSION_QUALIFIER.matcher(dir);
            // With maxSdk 29, values-v31 is dropped and drawable-v21 is kept; dropped folder names
            // are gathered for the summary line.
            if (vq.find() && Integer.parseInt(vq.group(1)) > maxSdk) { dropped.add(dir); continue; }
            Path dst = out.resolve(n);
            Files.createDirectories(dst.getParent());
            if (n.endsWith(".xml")) {
              String s = read(z, e);
              // XML under values goes through fixValues; any other XML gets the forward-id
              // rewrite; both then have macro references expanded.
              if (dir.startsWith("values")) s = fixValues(s, macros);
              // aapt 2 resolves @id/x declared later in the same file; aapt 1 needs @+id/x
              else s = FORWARD_ID.matcher(s).replaceAll("\"@+id/$1\"");
              s = expandMacros(s, macros);
              Files.write(dst, s.getBytes(StandardCharsets.UTF_8));
            } else try (InputStream in = z.getInputStream(e)) { Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING); }
            hasRes = true;
          }
        }
      }
      // Only AARs that contributed at least one resource file are passed to aapt as -S
      // directories.
      if (hasRes) resDirs.add(out.resolve("res").toString());
    }
    System.out.println("[aar-prep] " + aarDir + ": " + aars.size() + " AARs, classes -> " + classes + ", " + resDirs.size() + " res dirs, " + macros.size() + " macros expanded; dropped res folders above v" + maxSdk + ": " + dropped);

    // In classes-only mode the stamp is written before returning, so the next identical run is
    // skipped.
    if (!a.containsKey("manifest")) { writeStamp(stamp, fp); return; } // classes-only mode (test-scope AARs)

    // aapt
    String pkgName = null;
    Path manifest = Paths.get(arg("manifest", null));
    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    if (pm.find()) pkgName = pm.group(1);
    // Removes one occurrence of the app package, so the final message does not count it among the
    // library packages.
    packages.remove(pkgName);
    Path gen = Paths.get(arg("genDir", null)), apk = Paths.get(arg("apk", null));
    // gen is recreated on each run, so R.java files of libraries that were removed disappear.
    deleteTree(gen); Files.createDirectories(gen); Files.createDirectories(apk.getParent());
    // foregroundServiceType flags newer than the API 29 framework (microphone, camera: API 30) are unknown to
    // aapt 1: it links a copy without them; Robolectric reads the real manifest
    String manText = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
    Matcher fgs = Pattern.compile("foregroundServiceType=\"([^\"]*)\"").matcher(manText);
    StringBuilder fsb = new StringBuilder();
    // Each foregroundServiceType value loses the newer flags: "location|camera" becomes
    // "location", and "camera" alone becomes an empty value.
    while (fgs.find()) {
      List<String> kept = new ArrayList<>(Arrays.asList(fgs.group(1).split("\\|")));
      kept.removeAll(NEWER_FGS_TYPES);
      fgs.appendReplacement(fsb, Matcher.quoteReplacement("foregroundServiceType=\"" + String.join("|", kept) + "\""));
    }
    fgs.appendTail(fsb);
    Path linkedManifest = apk.getParent().resolve("AndroidManifest.xml");
    Files.write(linkedManifest, fsb.toString().getBytes(StandardCharsets.UTF_8));
    // aapt's own R.java goes to this scratch directory and is deleted after linking; the compact R
    // files below replace it.
    Path rScratch = apk.getParent().resolve("aapt-R"); deleteTree(rScratch); Files.createDirectories(rScratch);
    // aapt 1 gives priority to the leftmost -S directory, so app res overrides libraries, which
    // follow in the priority order sorted above. --auto-add-overlay lets later directories add new
    // resources, and --output-text-symbols writes the R.txt read below.
    List<String> cmd = new ArrayList<>(List.of(arg("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", linkedManifest.toString(), "-I", arg("framework", "/usr/share/android-framework-res/framework-res.apk"),
        "-J", rScratch.toString(), "-F", apk.toString(), "--output-text-symbols", apk.getParent().toString()));
    // res may be a comma-separated list; entries that are not directories are skipped.
    for (String r : arg("res", "").split(",")) if (!r.isEmpty() && Files.isDirectory(Paths.get(r))) { cmd.add("-S"); cmd.add(r); }
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    String assets = arg("assets", "");
    if (!assets.isEmpty() && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(assets); }
    if (a.containsKey("verbose")) System.out.println(String.join(" ", cmd));
    if (!Files.exists(Paths.get(arg("framework", "/usr/share/android-framework-res/framework-res.apk"))))
      throw new IllegalStateException("no framework-res.apk: apt-get install -y aapt android-framework-res");
    Process p;
    try { p = new ProcessBuilder(cmd).inheritIO().start(); }
    catch (IOException e) { throw new IllegalStateException("cannot run " + cmd.get(0) + ": apt-get install -y aapt android-framework-res", e); }
    int rc = p.waitFor();
    // On failure the command line is printed and the process exits with aapt's code.
    if (rc != 0) { System.err.println("aapt failed, rc=" + rc + "\n" + String.join(" ", cmd)); System.exit(rc); }

    // R classes: aapt's own R.java for 40+ packages would be ~130 MB of source; instead write compact R.java files
    // from the linked symbol table (R.txt): the app package gets every symbol (as aapt would), each library
    // package the symbols its own R.txt lists (as the Android Gradle plugin does), all with the linked ids.
    Map<String, String> table = new LinkedHashMap<>();
    for (String line : Files.readAllLines(apk.getParent().resolve("R.txt"))) {
      // The split limit of 4 keeps an array value whole, e.g. "int[] styleable Foo { 0x1, 0x2 }"
      // gives f[3] = "{ 0x1, 0x2 }". The stored value "int[]\t{ 0x1, 0x2 }" keeps the kind and the
      // value apart.
      String[] f = line.trim().split("\\s+", 4); if (f.length == 4) table.put(f[1] + " " + f[2], f[0] + "\t" + f[3]);
    }
    writeR(gen, pkgName, table.keySet(), table);
    int missing = 0;
    // A library whose package equals the app's is skipped, because the app R already holds every
    // symbol.
    for (Map.Entry<String, Set<String>> e : libSymbols.entrySet()) if (!e.getKey().equals(pkgName)) missing += writeR(gen, e.getKey(), e.getValue(), table);
    System.out.println("[aar-prep] R.java for " + pkgName + " (" + table.size() + " symbols) and " + libSymbols.size() + " library packages" + (missing > 0 ? "; " + missing + " library symbols not linked (id 0)" : ""));
    deleteTree(rScratch);

    // Robolectric build-system API file
    Path tc = Paths.get(arg("testConfigDir", null)).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(tc.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    props.setProperty("android_custom_package", pkgName);
    try (OutputStream o = Files.newOutputStream(tc)) { props.store(o, "written by tools/AarPrep.java"); }
    writeStamp(stamp, fp);
    System.out.println("[aar-prep] aapt ok: " + apk + " ; R for " + pkgName + " + " + packages.size() + " library packages ; " + tc);
  }

  /**
   * Groups the requested symbols by resource type into nested classes sorted by type name, taking
   * values from the linked table, and returns how many were absent. An absent "styleable Foo"
   * becomes int[] Foo = { }; "styleable Foo_bar" and "id x" become int 0.
   */
  static int writeR(Path gen, String pkg, Collection<String> syms, Map<String, String> table) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    int missing = 0;
    for (String sym : syms) {
      String[] tn = sym.split(" "); String v = table.get(sym);
      // The "int[]" prefix that main stored in the table marks array symbols.
      boolean array = v != null ? v.startsWith("int[]") : false;
      String val = v == null ? null : v.substring(v.indexOf('\t') + 1);
      if (v == null) {
        missing++;
        // a styleable array the library lists but the link lacks: make it an empty array
        array = tn[0].equals("styleable") && !tn[1].contains("_") ;
        val = array ? "{ }" : "0";
      }
      byType.computeIfAbsent(tn[0], k -> new StringBuilder())
          .append("    public static final ").append(array ? "int[] " : "int ").append(tn[1]).append(" = ").append(val).append(";\n");
    }
    StringBuilder sb = new StringBuilder("/* generated by tools/AarPrep.java from aapt's R.txt */\npackage ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet())
      sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n").append(e.getValue()).append("  }\n");
    sb.append("}\n");
    // com.example.lib is written to gen/com/example/lib/R.java.
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
    return missing;
  }

  /**
   * Steps run in order: macro definitions are removed (expandMacros replaces the references
   * later), ids and fraction dimens are rewritten, format= is stripped from android: attrs, and
   * the newer attrs are renamed. The renaming matches only the bare form, so the strip must come
   * first: <attr format="float" name="android:lStar"/> becomes <attr name="android:lStar"/> and
   * then <attr name="android_lStar" format="float"/>.
   */
  static String fixValues(String s, Map<String, String> macros) {
    s = MACRO_DEF.matcher(s).replaceAll("");
    s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
    // aapt 1 allows a fraction (30%) in a dimen only when written as <item type="dimen">
    s = FRACTION_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
    // aapt 1 rejects a format= on an attribute of the android package ("already defined")
    Matcher m = ANDROID_ATTR_FORMAT.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement("<attr name=\"" + (m.group(1) != null ? m.group(1) : m.group(2)) + "\""));
    m.appendTail(sb); s = sb.toString();
    for (Map.Entry<String, String> e : NEWER_ANDROID_ATTRS.entrySet())
      s = s.replace("<attr name=\"android:" + e.getKey() + "\"/>", "<attr name=\"android_" + e.getKey() + "\" format=\"" + e.getValue() + "\"/>");
    return s;
  }

  /**
   * Runs up to five rounds, so a macro whose body refers to another macro expands too; references
   * left after five rounds stay in the text. An unknown macro name throws.
   */
  static String expandMacros(String s, Map<String, String> macros) {
    for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
      Matcher m = MACRO_REF.matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String v = macros.get(m.group(1));
        if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
        m.appendReplacement(sb, Matcher.quoteReplacement(v));
      }
      m.appendTail(sb); s = sb.toString();
    }
    return s;
  }

  static String sampleClass = "";
  /**
   * When no class was extracted, sampleClass is empty and the first line is blank, which the next
   * run treats as no sample to check.
   */
  static void writeStamp(Path stamp, CharSequence fp) throws IOException {
    Files.createDirectories(stamp.getParent());
    Files.write(stamp, (sampleClass + "\n" + fp.toString().trim()).getBytes(StandardCharsets.UTF_8));
  }
  static void unjar(ZipInputStream in, Path dest) throws IOException {
    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
      String n = e.getName();
      // Directory entries, module-info.class and names containing ".." are skipped.
      if (e.isDirectory() || n.equals("module-info.class") || n.contains("..")) continue;
      // of META-INF keep what matters at compile/run time: Kotlin module maps (kotlinc finds top-level and
      // extension functions through them) and ServiceLoader files (appended, several jars may have one)
      boolean service = n.startsWith("META-INF/services/");
      if (n.startsWith("META-INF/") && !service && !n.endsWith(".kotlin_module")) continue;
      Path d = dest.resolve(n); Files.createDirectories(d.getParent());
      // Records only the first class file written in this run.
      if (sampleClass.isEmpty() && n.endsWith(".class")) sampleClass = d.toString();
      // A service file that already exists gets the new jar's lines appended after a newline; any
      // other entry overwrites its target.
      if (service && Files.exists(d)) Files.write(d, ("\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
      else Files.copy(in, d, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static String read(ZipFile z, ZipEntry e) throws IOException {
    // Decodes the whole entry as UTF-8.
    try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order puts children before their parents, so each directory is empty when deleted;
    // File.delete signals failure only by returning false, which is ignored here.
    try (var w = Files.walk(p)) { w.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }
}
