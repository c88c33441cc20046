import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.io.filefilter.SuffixFileFilter;

public class RDF2FS {
    Model model;
    PrintWriter writer;

    HashMap<String, String> namespaces;
    HashSet<String> abbrevs;
    HashMap<Resource, String> fileNames;
    
    int anonCounter = 0;

    /**
     * The same charset is used for URL encoding and for writing the script, so escapes match the
     * script's bytes.
     */
    static final String ENCODING = "UTF-8";

    /** Convert RDF to FS using a previously constructed model. */
    public void toFS(Model model, PrintWriter writer) throws Exception {
	this.model = model;
	this.writer = writer;
	toFS();
    }

    /** Write shell commands for every statement of the model. */
    void toFS() throws Exception {
	namespaces = new HashMap<String, String>();
	abbrevs = new HashSet<String>();
	fileNames = new HashMap<Resource, String>();

	StmtIterator stmtIter = model.listStatements();
	while (stmtIter.hasNext()) {
	    Statement stmt = stmtIter.nextStatement();

	    Resource subject = stmt.getSubject();
	    Property predicate = stmt.getPredicate();
	    RDFNode object = stmt.getObject();

	    // names of the subject and predicate:
	    String subjectFilename = getFileName(subject, true);
	    // Predicates only name entries inside subject directories, so no top-level directory is
	    // made for them.
	    String predicateFilename = getFileName(predicate, false);

	    if (object.isResource()) {
		// an RDF resource - create a directory for the predicate
		// and a symlink to the object:
		String objectFilename = getFileName((Resource) object, true);
		String predicateDirectory = subjectFilename + "/" + predicateFilename;
		// The same subject and predicate can recur across statements, so repeated mkdir failures
		// are silenced.
		writer.println("mkdir " + predicateDirectory + " > /dev/null 2>&1");
		// The link sits two levels down in subject/predicate, so ../../ leads back to the
		// directory the script runs in, where the object directory was made.
		writer.println("ln -s ../../" + objectFilename + " " + predicateDirectory);
	    } else {
		// an RDF literal - store the literal in a file
		// inside the subject's directory:
		String predicateLiteralFile = subjectFilename + "/" + predicateFilename;
		String objectString = ((Literal) object).getString();
		// Closes the single-quoted string, emits a quote inside double quotes, then reopens it, so
		// it's becomes 'it'"'"'s' in the script.
		objectString = objectString.replace("'", "'\"'\"'");
		// Appending lets several literals for the same subject and predicate collect in one file,
		// one per line.
		// printf prints the value as it is, where echo could take it as an option or expand its
		// backslashes.
		writer.println("printf '%s\\n' '" + objectString + "' >> " + predicateLiteralFile);
	    }
	}
    }

    /** Get the file name for a resource. */
    String getFileName(Resource resource, boolean create) throws Exception {
	// Only resources given a folder are cached, so each one's mkdir is written exactly once, before
	// its first use, even when it was seen before as a predicate.
	String name = fileNames.get(resource);
	if (name != null) {
	    return name;
	}

	name = getFileName(resource);

	if (create) {
	    fileNames.put(resource, name);
	    writer.println("mkdir " + name);
	}

	return name;
    }

    /** Convert a resource to a directory name. */
    String getFileName(Resource resource) throws Exception {
	String uri = resource.getURI();

	if (uri == null) {
	    // blank node - we need to generate a name
	    String id = resource.getId().toString();
	    if (id == null || id == "") {
		return getAnonymousName();
	    } else {
		// A leading '-' would otherwise be read as an option by mkdir and ln.
		if (id.startsWith("-") || Character.isDigit(id.charAt(0))) {
		    id = "anon" + id;
		}
		return getFilenameComponent(id);
	    }
	}

	// else URI - extract namespace and local name
	int i = uri.lastIndexOf('#');
	if (i == -1) {
	    i = uri.lastIndexOf('/');
	}
	if (i == -1) {
	    i = uri.lastIndexOf(':');
	}

	if (i >= 0) {
	    String namespace = uri.substring(0, i);
	    String localname = uri.substring(i + 1);

	    // get/generate the abbreviation for the namespace:
	    String nsabbrev = namespaces.get(namespace);
	    if (nsabbrev == null) {
		if (namespace.indexOf("rdf-syntax-ns") >= 0) {
		    nsabbrev = "rdf";
		} else if (namespace.indexOf("rdf-schema") >= 0) {
		    nsabbrev = "rdfs";
		} else if (namespace.indexOf("purl.org/dc/elements") >= 0) {
		    nsabbrev = "dc";
		} else if (namespace.indexOf("purl.org/rss") >= 0) {
		    nsabbrev = "rss";
		} else if (namespace.indexOf("xmlns.com/foaf") >= 0) {
		    nsabbrev = "foaf";
		} else if (namespace.indexOf("xmlns.com/wot") >= 0) {
		    nsabbrev = "wot";
		} else if (namespace.indexOf("xmlns.com/wordnet") >= 0) {
		    nsabbrev = "wordnet";
		} else if (namespace.indexOf("inkel/rdf/schemas/lang") >= 0) {
		    nsabbrev = "lang";
		}

		if (nsabbrev == null) {
		    i = namespace.lastIndexOf('/');
		    if (i >= 0) {
			nsabbrev = namespace.substring(i + 1);
		    } else {
			nsabbrev = namespace;
		    }
		}
		// The empty check comes first so charAt(0) is never reached on an empty string; 1.0
		// becomes ns1.0.
		if (nsabbrev.equals("") ||
		    nsabbrev.startsWith("-") || Character.isDigit(nsabbrev.charAt(0))) {
		    nsabbrev = "ns" + nsabbrev;
		}
		// Namespaces ending in the same segment, such as .../a/terms and .../b/terms, get terms
		// and terms_.
		while (abbrevs.contains(nsabbrev)) {
		    nsabbrev = nsabbrev + "_";
		}
		namespaces.put(namespace, nsabbrev);
		abbrevs.add(nsabbrev);
	    }

	    // now we have the namespace abbreviation and
	    // the localname - generate the directory name:
	    // Encoding escapes any '#' inside either part, so the separator is the only bare one, as
	    // in foaf#name.
	    return getFilenameComponent(nsabbrev) + "#" + getFilenameComponent(localname);
	}

	// else no local name
	String name = uri;
	if (name.startsWith("-") || Character.isDigit(name.charAt(0))) {
	    // names starting with '-' or a digit get a prefix:
	    name = "res" + name;
	}
	return getFilenameComponent(name);
    }

    String getFilenameComponent(String string) throws Exception {
	// URLEncoder leaves '*' as it is, which sh would expand as a glob.
	return URLEncoder.encode(string, ENCODING).replace("*", "%2A");
    }

    /** Generate a new anonymous name. */
    String getAnonymousName() {
	// The counter is incremented first, so the first name is _1.
	anonCounter++;
	return "_" + anonCounter;
    }

    /** Convert a file, choosing the syntax by its extension. */
    public static void toFS(File file) throws Exception {
	String lang = "RDF/XML";
	if (file.getPath().endsWith(".n3")) {
	    lang = "N3";
	}
	toFS(file, lang);
    }

    public static void toFS(File file, String lang) throws Exception {
	String fileName = file.getPath();
	System.out.println("handling " + fileName);
	String shFileName = fileName + ".sh";
	// create the Jena model:
	Model model = ModelFactory.createDefaultModel();
	FileInputStream is = new FileInputStream(file);
	// Relative URIs in the input resolve against a base built from this file's path.
	try {
	    model.read(is, "http://www.example.com/" + fileName + "#", lang);
	} finally {
	    is.close();
	}
	// create the shell script:
	PrintWriter writer =
	    new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(shFileName), ENCODING)));

	writer.println("# RDF2FS for " + file.getName());
	writer.println("# generated on " + DateFormat.getDateTimeInstance().format(new Date()));
	writer.println();
	new RDF2FS().toFS(model, writer);
	writer.close();
	System.out.println("created " + shFileName);
    }


    /** main method. */
    public static void main(String args[]) {
	boolean stackTrace = false;

	// One try covers all arguments, so the first failure stops the rest; -st counts only if it
	// comes before the failing one.
	try {
	    // process each filename argument:
	    for (int i = 0; i < args.length; i++) {
		String fileName = args[i];
		if (fileName.equals("-st")) {
		    stackTrace = true;
		} else {
		    File file = new File(fileName);
		    if (file.isDirectory()) {
			FileFilter fileFilter = new SuffixFileFilter(".rdf");
			File[] files = file.listFiles(fileFilter);
			for (int j = 0; j < files.length; j++) {
			    toFS(files[j], "RDF/XML");
			}
			fileFilter = new SuffixFileFilter(".n3");
			files = file.listFiles(fileFilter);
			for (int j = 0; j < files.length; j++) {
			    toFS(files[j], "N3");
			}
		    } else {
			toFS(file);
		    }
		}
	    }
	} catch (Exception e) {
	    if (stackTrace) {
		e.printStackTrace(System.out);
	    } else {
		System.out.println(e);
	    }
	}
    }
}
