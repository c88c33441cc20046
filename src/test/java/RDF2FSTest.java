/*
 * Tests RDF2FS, which turns RDF files into shell scripts that rebuild the data as a folder tree.
 * Each test writes input into a per-test temporary folder, calls RDF2FS through main, toFS or
 * getFileName, and captures what it prints. Most tests then run the generated script with sh in a
 * fresh empty folder and check the folders, files and symbolic links it makes. The helpers share
 * the temporary folder rule, so every path a test uses stays inside it.
 */
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** Runs each job as a user would: convert, then run the script with sh in an empty folder. */
public class RDF2FSTest {
    /**
     * JUnit makes a new root folder before each test and deletes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Namespace declarations spliced into each RDF/XML root element, so foaf: and rdf: names
     * resolve.
     */
    static final String FOAF = "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:foaf=\"http://xmlns.com/foaf/0.1/\"";

    /** Write a file in the temporary folder. */
    File write(String name, String text) throws Exception {
	File file = new File(tmp.getRoot(), name);
	// Creating parent folders lets names such as "d/a.rdf" build subfolders for the folder test.
	file.getParentFile().mkdirs();
	// UTF-8 matches read(), so the Cyrillic nick round-trips unchanged.
	Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	return file;
    }

    /** Run main and return what it printed. */
    String main(String... args) {
	PrintStream out = System.out;
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// Autoflush on the capturing stream means every println reaches the byte buffer before it is
	// read.
	System.setOut(new PrintStream(bytes, true));
	try {
	    RDF2FS.main(args);
	} finally {
	    // Restoring in finally keeps a throwing main from leaving System.out captured for later
	    // tests.
	    System.setOut(out);
	}
	return bytes.toString();
    }

    /** Run a script with sh in a new empty folder, asserting it prints nothing. */
    Path runScript(File script) throws Exception {
	File dir = tmp.newFolder();
	// Merging stderr into stdout means any shell error text makes the output non-empty and fails
	// the check below.
	Process p = new ProcessBuilder("/bin/sh", script.getAbsolutePath()).directory(dir).redirectErrorStream(true).start();
	// The output is read fully before waitFor, so a chatty script cannot block on a full pipe.
	String output = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
	assertEquals(0, p.waitFor());
	assertEquals("", output);
	return dir.toPath();
    }

    String read(Path file) throws Exception {
	return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    public void rdfXmlFileBecomesTree() throws Exception {
	File rdf = write("people.rdf", "<rdf:RDF " + FOAF + ">"
			 + "<foaf:Person rdf:about=\"http://example.org/people#alice\">"
			 + "<foaf:name>Alice O'Neil</foaf:name><foaf:nick>al</foaf:nick><foaf:nick>\u0410\u043b\u0438\u0441\u0430</foaf:nick>"
			 + "<foaf:knows rdf:resource=\"http://example.org/people#bob\"/>"
			 + "<foaf:knows rdf:resource=\"http://example.org/people#carol\"/>"
			 + "</foaf:Person></rdf:RDF>");
	String path = rdf.getPath();
	// Carriage returns are stripped so the check also holds where println ends lines with CRLF.
	assertEquals("handling " + path + "\ncreated " + path + ".sh\n", main(path).replace("\r", ""));
	File script = new File(path + ".sh");
	String text = read(script.toPath());
	// Only the header prefix is checked, because the generation line varies from run to run.
	assertTrue(text, text.startsWith("# RDF2FS for people.rdf\n# generated on "));

	Path dir = runScript(script);
	assertTrue(Files.isDirectory(dir.resolve("foaf#Person")));
	Path alice = dir.resolve("people#alice");
	assertEquals("Alice O'Neil\n", read(alice.resolve("foaf#name")));
	String nicks = read(alice.resolve("foaf#nick"));
	// Both nick values are appended to one file, in no fixed order, so either order passes.
	assertTrue(nicks, nicks.equals("al\n\u0410\u043b\u0438\u0441\u0430\n") || nicks.equals("\u0410\u043b\u0438\u0441\u0430\nal\n"));
	for (String who : new String[] {"people#bob", "people#carol"}) {
	    Path link = alice.resolve("foaf#knows").resolve(who);
	    // Objects become relative links two levels up, out of foaf#knows and people#alice, to the
	    // tree's top.
	    assertEquals(Paths.get("../../" + who), Files.readSymbolicLink(link));
	    // isDirectory follows the link, so this proves bob and carol got folders although they
	    // appear only as objects.
	    assertTrue(Files.isDirectory(link));
	}
	// The typed node element also yields an rdf:type link.
	assertTrue(Files.isDirectory(alice.resolve("rdf#type/foaf#Person")));
    }

    /** Properties described in the same file are also subjects and objects, and get their folders. */
    @Test
    public void n3VocabularyGivesEveryPropertyItsFolder() throws Exception {
	// p1 to p4 are predicates and also subjects, and p1 is an object too; each must still get one
	// folder holding its label.
	File n3 = write("vocab.n3", "@prefix ex: <http://example.org/vocab#> .\n"
			+ "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
			+ "ex:a ex:p1 \"v\" . ex:b ex:p2 \"v\" . ex:c ex:p3 \"v\" . ex:d ex:p4 \"v\" .\n"
			+ "ex:p1 rdfs:label \"l1\" . ex:p2 rdfs:label \"l2\" . ex:p3 rdfs:label \"l3\" . ex:p4 rdfs:label \"l4\" .\n"
			+ "ex:e ex:link ex:p1 .\n");
	main(n3.getPath());
	Path dir = runScript(new File(n3.getPath() + ".sh"));
	for (int i = 1; i <= 4; i++) {
	    assertEquals("l" + i + "\n", read(dir.resolve("vocab#p" + i + "/rdfs#label")));
	}
    }

    @Test
    public void folderConvertsRdfAndN3Files() throws Exception {
	write("d/a.rdf", "<rdf:RDF " + FOAF + "><foaf:Person rdf:about=\"http://x.org/a\"/></rdf:RDF>");
	write("d/b.n3", "<http://x.org/b> <http://x.org/p> \"b\" .");
	// Valid N-Triples content, but the .txt extension means it must be skipped.
	write("d/notes.txt", "<http://x.org/c> <http://x.org/p> \"c\" .");
	main(new File(tmp.getRoot(), "d").getPath());
	assertEquals("b\n", read(runScript(new File(tmp.getRoot(), "d/b.n3.sh")).resolve("x.org#b/x.org#p")));
	assertTrue(Files.isDirectory(runScript(new File(tmp.getRoot(), "d/a.rdf.sh")).resolve("x.org#a/rdf#type/foaf#Person")));
	assertFalse(new File(tmp.getRoot(), "d/notes.txt.sh").exists());
    }

    /** A failure stops the remaining arguments; -st before it prints the stack trace. */
    @Test
    public void failureStopsAndReports() throws Exception {
	File good = write("good.n3", "<http://x.org/a> <http://x.org/p> \"a\" .");
	String missing = new File(tmp.getRoot(), "missing.rdf").getPath();
	String out = main(missing, good.getPath());
	String[] lines = out.split("\n");
	// trim drops a trailing carriage return on CRLF platforms.
	assertEquals("handling " + missing, lines[0].trim());
	assertTrue(out, lines[1].startsWith("java.io.FileNotFoundException"));
	// Exactly two lines: the missing file stops the run before good.n3 is handled.
	assertEquals(2, lines.length);
	assertFalse(new File(good.getPath() + ".sh").exists());

	File bad = write("bad.rdf", "not xml");
	out = main("-st", bad.getPath());
	// With -st, the bad file's failure prints a stack trace that includes the toFS frame.
	assertTrue(out, out.contains("\tat RDF2FS.toFS("));
    }

    @Test
    public void modelIsWrittenToCallersWriter() throws Exception {
	Model model = ModelFactory.createDefaultModel();
	model.createResource("http://x.org/s").addProperty(model.createProperty("http://x.org/p"), "v");
	StringWriter text = new StringWriter();
	new RDF2FS().toFS(model, new PrintWriter(text, true));
	// Writing to a caller's writer gives just the commands, with no header; the value goes through
	// printf '%s\n', so escapes in it stay literal.
	assertEquals("mkdir x.org#s\nprintf '%s\\n' 'v' >> x.org#s/x.org#p\n", text.toString().replace("\r", ""));
    }

    @Test
    public void fileInNamedSyntax() throws Exception {
	File nt = write("x.nt", "<http://x.org/s> <http://x.org/p> <http://x.org/o> .\n");
	// Jena syntax name; the script is still written beside the input file.
	RDF2FS.toFS(nt, "N-TRIPLE");
	File script = new File(nt.getPath() + ".sh");
	assertTrue(read(script.toPath()).startsWith("# RDF2FS for x.nt\n"));
	assertTrue(Files.isDirectory(runScript(script).resolve("x.org#s/x.org#p/x.org#o")));
    }

    /** Names of URI resources: namespace abbreviation, '#', local name. */
    @Test
    public void fileNames() throws Exception {
	RDF2FS r = new RDF2FS();
	Model model = ModelFactory.createDefaultModel();
	// Converting an empty model first means the names below are computed by an instance that has
	// already run toFS.
	r.toFS(model, new PrintWriter(new StringWriter()));
	String[][] cases = {
	    {"http://www.w3.org/1999/02/22-rdf-syntax-ns#type", "rdf#type"},
	    {"http://purl.org/dc/elements/1.1/title", "dc#title"},
	    {"http://xmlns.com/foaf/0.1/name", "foaf#name"},
	    {"http://example.org/things#x", "things#x"},
	    {"http://other.org/1.0/x", "ns1.0#x"},
	    {"http://other.org/#x", "ns#x"},
	    {"http://example.org/a/terms#x", "terms#x"},
	    {"http://example.org/b/terms#x", "terms_#x"},
	    {"http://example.org/a b#c d", "a+b#c+d"},
	};
	// One instance handles the cases in order, so the second "terms" namespace gets "terms_"
	// because "terms" is already taken.
	for (String[] c : cases) {
	    assertEquals(c[1], r.getFileName(model.createResource(c[0])));
	}
	// blank nodes are named by their id, prefixed where it starts with '-' or a digit
	assertEquals("anon-1", r.getFileName(model.createResource(new AnonId("-1"))));
	// The leading digit adds the "anon" prefix, and ':' is escaped as %3A.
	assertEquals("anon7%3Ax", r.getFileName(model.createResource(new AnonId("7:x"))));
	assertEquals("b1", r.getFileName(model.createResource(new AnonId("b1"))));
    }
}
