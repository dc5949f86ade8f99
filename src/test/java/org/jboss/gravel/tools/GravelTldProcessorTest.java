/*
 * Runs the system Java compiler over sample sources written into a temporary folder, so the tag
 * library processor runs during compilation and writes its descriptors into that same folder. Each
 * test builds sources with library and tag, compiles them, then checks the collected error
 * messages and reads the written descriptor back as text. Element values are pulled out with a
 * regular expression rather than an XML parser, so checks depend on exact element names and
 * document order. JUnit creates a new instance for each test, so the diagnostics field starts
 * empty every time.
 */
package org.jboss.gravel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles sample sources with javac, which finds the processor on the test class path through its
 * registration, and reads the tag library files it writes.
 */
public final class GravelTldProcessorTest {
    /**
     * Placed after the package line in every generated source, since imports must follow the
     * package declaration; the wildcard brings in all the annotations and BodyContent.
     */
    private static final String IMPORTS = "import org.jboss.gravel.common.annotation.*;\n";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by compile and read by errors, so compile must run first or the list stays empty.
     */
    private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

    /**
     * Compiles pairs of file name and source into the temporary folder, which is also the class
     * output.
     */
    private void compile(final String... namesAndSources) throws IOException {
        final List<File> files = new ArrayList<File>();
        // Arguments come in name-then-source pairs; an odd count makes index i + 1 run past the
        // array and throw.
        for (int i = 0; i < namesAndSources.length; i += 2) {
            final File file = new File(folder.getRoot(), namesAndSources[i]);
            // Names such as lib/sub/A.java need their package directories created before the
            // source is written.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), namesAndSources[i + 1].getBytes("UTF-8"));
            files.add(file);
        }
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        final StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
        // Handing javac the test's own class path makes the annotation types and the JSP tag
        // interface used by some samples resolvable, and -d puts descriptors where read looks.
        final List<String> options = Arrays.asList("-d", folder.getRoot().getPath(), "-classpath", System.getProperty("java.class.path"));
        // The boolean result of call is ignored; failure is judged only from the ERROR diagnostics
        // gathered in the collector.
        compiler.getTask(null, fileManager, diagnostics, options, null, fileManager.getJavaFileObjectsFromFiles(files)).call();
        fileManager.close();
    }

    private String read(final String fileName) throws IOException {
        // Decodes as UTF-8, matching how compile wrote the sources; a missing file throws and so
        // fails the test.
        return new String(Files.readAllBytes(new File(folder.getRoot(), fileName).toPath()), Charset.forName("UTF-8"));
    }

    private List<String> errors() {
        final List<String> errors = new ArrayList<String>();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            // Warnings and notes are skipped, so tests expecting an empty list still pass when
            // they occur.
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                // A null locale asks for the message in the default locale, and tests compare
                // these strings exactly.
                errors.add(diagnostic.getMessage(null));
            }
        }
        return errors;
    }

    /**
     * The values of every element with the given name, in document order.
     */
    private static List<String> all(final String element, final String xml) {
        final List<String> values = new ArrayList<String>();
        // Non-greedy and DOTALL, so each match stops at the first closing tag and may span lines;
        // self-closing empty elements never match, and name does not match short-name because the
        // opening bracket is part of the pattern.
        final Matcher matcher = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static String library(final String pkg, final String fileName) {
        // For package one and file same.tld this gives short name one and uri urn:one.
        return "@TldTagLib(fileName = \"" + fileName + "\", shortName = \"" + pkg + "\", uri = \"urn:" + pkg + "\")\npackage " + pkg + ";\n" + IMPORTS;
    }

    private static String tag(final String pkg, final String annotation, final String declaration) {
        // The annotation text may begin with a doc comment, which then sits directly above the
        // class declaration and belongs to it.
        return "package " + pkg + ";\n" + IMPORTS + annotation + "\n" + declaration + "\n";
    }

    /**
     * Tags in the sub-package lib.sub belong to lib while other.C is left out; alpha before Beta
     * shows names sorted ignoring case, since plain ordering would put B first.
     */
    @Test
    public void tagLibraryFileHoldsItsPackageAndSubPackageTagsSorted() throws IOException {
        compile("lib/package-info.java", "/**\n * First line  \n *   second line\n */\n@TldTagLib(fileName = \"META-INF/lib.tld\", shortName = \"lib\", uri = \"urn:lib\", tlibVersion = \"1.2\")\npackage lib;\n" + IMPORTS,
            "lib/B.java", tag("lib", "@TldTag(name = \"Beta\")", "public class B {}"),
            "lib/sub/A.java", tag("lib.sub", "@TldTag(name = \"alpha\")", "public class A {}"),
            "other/C.java", tag("other", "@TldTag(name = \"gamma\")", "public class C {}"));
        assertEquals(Arrays.<String>asList(), errors());
        final String tld = read("META-INF/lib.tld");
        assertEquals(Arrays.asList("1.2"), all("tlib-version", tld));
        assertEquals(Arrays.asList("lib"), all("short-name", tld));
        assertEquals(Arrays.asList("urn:lib"), all("uri", tld));
        // The expected text shows the doc comment's trailing spaces dropped and its second line
        // indented by eight spaces inside a CDATA section.
        assertTrue(tld, tld.contains("<description><![CDATA[First line\n        second line]]></description>"));
        assertEquals(Arrays.asList("alpha", "Beta"), all("name", tld));
    }

    /**
     * Both one and two target same.tld, so the second write fails with exactly one error while
     * three.tld is still produced.
     */
    @Test
    public void twoLibrariesWithOneFileNameAreAnErrorAndOthersAreStillWritten() throws IOException {
        compile("one/package-info.java", library("one", "same.tld"),
            "two/package-info.java", library("two", "same.tld"),
            "three/package-info.java", library("three", "three.tld"));
        final List<String> errors = errors();
        assertEquals(errors.toString(), 1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("Error writing file: "));
        assertEquals(Arrays.asList("urn:three"), all("uri", read("three.tld")));
    }

    /**
     * Own inherits JspTag through Base, so its tagClass value is ignored and the class itself is
     * written; Plain's given description wins over its doc comment.
     */
    @Test
    public void tagEntryTakesItsClassTeiClassBodyContentAndDescription() throws IOException {
        compile("lib/package-info.java", library("lib", "lib.tld"),
            "lib/Base.java", "package lib;\npublic class Base implements javax.servlet.jsp.tagext.JspTag {}\n",
            "lib/Own.java", tag("lib", "/**\n * Doc of own.\n */\n@TldTag(name = \"own\", tagClass = String.class, teiClass = Integer.class, bodyContent = BodyContent.empty)", "public class Own extends Base {}"),
            "lib/Plain.java", tag("lib", "/** Not used. */\n@TldTag(name = \"plain\", description = \"Given.\")", "public class Plain {}"));
        assertEquals(Arrays.<String>asList(), errors());
        // Splitting on the tag opening leaves the header at index 0 and the tags after it in name
        // order, own then plain.
        final String[] tags = read("lib.tld").split("<tag>");
        assertEquals(Arrays.asList("own", "lib.Own", "java.lang.Integer", "empty", "<![CDATA[Doc of own.]]>"),
            Arrays.asList(all("name", tags[1]).get(0), all("tag-class", tags[1]).get(0), all("tei-class", tags[1]).get(0), all("body-content", tags[1]).get(0), all("description", tags[1]).get(0)));
        // Plain leaves tagClass and teiClass at void, which gives empty elements, and bodyContent
        // at its JSP default.
        assertTrue(tags[2], tags[2].contains("<tag-class/>"));
        assertTrue(tags[2], tags[2].contains("<tei-class/>"));
        assertEquals(Arrays.asList("JSP"), all("body-content", tags[2]));
        assertEquals(Arrays.asList("<![CDATA[Given.]]>"), all("description", tags[2]));
    }

    @Test
    public void tagsFromOneClassEachHaveItsAttributes() throws IOException {
        compile("lib/package-info.java", library("lib", "lib.tld"),
            "lib/Both.java", tag("lib", "@TldTags({ @TldTag(name = \"one\"), @TldTag(name = \"two\") })",
                "public class Both { @TldAttribute public String getValue() { return null; } }"));
        assertEquals(Arrays.<String>asList(), errors());
        final String[] tags = read("lib.tld").split("<tag>");
        // Three parts mean exactly two tag entries, and each repeats the class's getter attribute
        // value.
        assertEquals(3, tags.length);
        assertEquals(Arrays.asList("one", "value"), all("name", tags[1]));
        assertEquals(Arrays.asList("two", "value"), all("name", tags[2]));
    }

    /**
     * Names after t are sorted ignoring case, so fromTag precedes FromType; kept and label come
     * from Base and Labelled although T's overrides carry no annotation, secret is hidden by
     * forbid, and T's title description replaces Base's.
     */
    @Test
    public void attributesAreCollectedThroughSupertypesAndSorted() throws IOException {
        compile("lib/package-info.java", library("lib", "lib.tld"),
            "lib/Labelled.java", "package lib;\n" + IMPORTS + "public interface Labelled { @TldAttribute String getLabel(); }\n",
            "lib/Base.java", "package lib;\n" + IMPORTS + "public class Base {\n"
                + " @TldAttribute(description = \"base\") public String getTitle() { return null; }\n"
                + " @TldAttribute public String getKept() { return null; }\n"
                + " @TldAttribute public String getSecret() { return null; }\n}\n",
            "lib/T.java", tag("lib", "@TldAttributes({ @TldAttribute(name = \"FromType\"), @TldAttribute(name = \"typed\", deferredType = Integer.class) })\n"
                + "@TldTag(name = \"t\", attributes = @TldAttribute(name = \"fromTag\", type = Long.class))",
                "public class T extends Base implements Labelled {\n"
                + " @TldAttribute(description = \"sub\") public String getTitle() { return null; }\n"
                + " public String getKept() { return null; }\n"
                + " @TldAttribute public boolean isEnabled() { return false; }\n"
                + " @TldAttribute(forbid = true) public String getSecret() { return null; }\n"
                + " public String getLabel() { return null; }\n}"));
        assertEquals(Arrays.<String>asList(), errors());
        final String tld = read("lib.tld");
        assertEquals(Arrays.asList("t", "enabled", "fromTag", "FromType", "kept", "label", "title", "typed"), all("name", tld));
        // Seven types for seven attributes: enabled takes its getter's boolean, fromTag its given
        // type, FromType has no getter and falls back to String, and typed its deferredType.
        assertEquals(Arrays.asList("boolean", "java.lang.Long", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Integer"), all("type", tld));
        // fromTag, which gives type, is written without a deferred value, while enabled at index 0
        // keeps one.
        assertFalse(tld, all("attribute", tld).get(1).contains("deferred-value"));
        assertTrue(tld, all("attribute", tld).get(0).contains("deferred-value"));
        assertTrue(tld, tld.contains("<![CDATA[sub]]>"));
        assertFalse(tld, tld.contains("<![CDATA[base]]>"));
    }

    @Test
    public void attributeWithNoNameIsAnErrorAndTheRestAreStillWritten() throws IOException {
        compile("lib/package-info.java", library("lib", "lib.tld"),
            "lib/T.java", tag("lib", "@TldAttributes(@TldAttribute)\n@TldTag(name = \"t\")",
                "public class T {\n @TldAttribute public String value() { return null; }\n"
                + " @TldAttribute(forbid = true) public String hidden() { return null; }\n"
                + " @TldAttribute public String getKept() { return null; }\n}"));
        // The two errors come from the nameless type-level attribute and from value(), whose
        // method name yields no attribute name; the forbidden hidden() adds none.
        assertEquals(Arrays.asList("Tag t has an attribute with no name", "Tag t has an attribute with no name"), errors());
        final String tld = read("lib.tld");
        // Only kept survives, and the file still closes with its root element and a newline.
        assertEquals(Arrays.asList("t", "kept"), all("name", tld));
        assertTrue(tld, tld.endsWith("</taglib>\n"));
    }
}
