/*
 * Runs targets of two Ant build files in the same JVM and checks what they print, or the message
 * of the BuildException they fail with. run sets up a fresh Project for each call and sends both
 * the logger's output and anything written to System.out into one buffer. failure and
 * assertPrintedInOrder work on that captured text. Each test then looks for substrings, so the
 * assertions depend on exactly what the targets and their scripts print.
 */
package com.melnenix.echos.ant.tasks.was;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/**
 * Runs the targets of the example and of build-test.xml in Ant, on the stand-in WebSphere home
 * stubs/was, and reads what the scripts print.
 */
public class WSAdminTest {
	private static final String EXAMPLE = "example/build.xml";
	private static final String TESTS = "src/test/resources/build-test.xml";

	/** Runs the target as Ant's launcher does, with System.out logged through the project. */
	private static String run(String buildFile, String target) {
		// A new Project on each call means no properties or targets carry over between runs.
		Project project = new Project();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		// Output and error share one buffer, so build failure messages and normal output end up in
		// a single string.
		logger.setOutputPrintStream(new PrintStream(buffer, true));
		logger.setErrorPrintStream(new PrintStream(buffer, true));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		// init loads the built-in task and type definitions, which must exist before the build
		// file is parsed.
		project.init();
		ProjectHelper.configureProject(project, new File(buildFile));
		PrintStream out = System.out;
		// DemuxOutputStream turns each line written to System.out into a project message (false
		// means not error output), so text printed straight to System.out reaches the logger and
		// the buffer.
		System.setOut(new PrintStream(new DemuxOutputStream(project, false)));
		try {
			project.executeTarget(target);
		} finally {
			// Restored in finally, so a failing target does not leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		String printed = buffer.toString();
		// Echoed to the real System.out so the captured text still shows in the test log.
		out.print(printed);
		return printed;
	}

	private static String failure(String buildFile, String target) {
		try {
			run(buildFile, target);
		} catch (BuildException e) {
			// Only BuildException is caught; any other exception propagates and fails the test.
			return e.getMessage();
		}
		fail(target + " should fail the build");
		// Not reached, because fail throws; this line only satisfies the compiler.
		return null;
	}

	/** first is printed, and later is printed after it. */
	private static void assertPrintedInOrder(String printed, String first, String later) {
		int at = printed.indexOf(first);
		// Uses the first occurrence of first and the last occurrence of later. For example, in "A
		// B A" with first "A" and later "B", B at 2 is after 0, so the check passes.
		assertTrue(printed, at >= 0 && printed.lastIndexOf(later) > at);
	}

	@Test
	public void waslessNamedArgsReachTheScriptDecoded() {
		String printed = run(EXAMPLE, "hello");
		assertTrue(printed, printed.contains("text = \"Tom & Jerry's show\""));
		assertTrue(printed, printed.contains("count = 42"));
		printed = run(TESTS, "leadingZero"); // Python reads 010 as octal 8
		assertTrue(printed, printed.contains("n = 10"));
	}

	@Test
	public void missingSettingsFailTheBuild() {
		assertTrue(failure(TESTS, "noWasHome").contains("wasHome must be specified"));
		assertTrue(failure(TESTS, "noProfilePath").contains("profilePath must be specified"));
	}

	@Test
	public void scriptErrorsFailTheBuildUnlessFailOnErrorIsOff() {
		// An abnormal exit and a Jython traceback give different messages, and the traceback
		// message carries the script's own text.
		assertTrue(failure(TESTS, "raises").contains("wsadmin terminated abnormally"));
		String message = failure(TESTS, "traceback");
		assertTrue(message, message.contains("Jython encountered an error"));
		assertTrue(message, message.contains("caught on purpose"));
		assertTrue(failure(TESTS, "lateTraceback").contains("printed last"));
		// Passes only if no BuildException escapes run.
		run(TESTS, "raisesNoFail");
	}

	@Test
	public void wsadminRunsTheProfileScriptThenTheScriptWithDecodedArgs() {
		String printed = run(EXAMPLE, "profile");
		assertPrintedInOrder(printed, "prepare.py ran", "text = \"Tom & Jerry's show\"");
		assertPrintedInOrder(printed, "prepare.py ran", "count = 42");
		// The password appears masked in the printed output, and its value must not appear
		// anywhere.
		assertTrue(printed, printed.contains("-password ****"));
		assertFalse(printed, printed.contains("secret"));
	}

	@Test
	public void wsadminGivesOrderedValuesInOrderWithoutEmptyOnes() {
		assertTrue(run(TESTS, "orderedThroughWsadmin").contains("argv: ['x+y', '2']"));
	}

	@Test(timeout = 60000) // a Jython given no script waits at its prompt
	public void waslessRunWithoutArgsRunsPrescriptThenScript() {
		assertPrintedInOrder(run(EXAMPLE, "prescript"), "prepare.py ran", "hello.py']");
	}

	@Test
	public void prescriptRunsWaslessFirstWithOrderedValuesAfterItsPath() {
		// The argument list, with the ordered values after the script path, must print before the
		// last "prepare.py ran".
		assertPrintedInOrder(run(TESTS, "orderedPrescript"), "hello.py', 'x+y', '2']", "prepare.py ran");
	}

	@Test
	public void zippedPythonPathServesTheScriptAndItsModule() {
		assertTrue(run(EXAMPLE, "pythonpath").contains("Hello, wsadmin, from the zipped module"));
	}
}
