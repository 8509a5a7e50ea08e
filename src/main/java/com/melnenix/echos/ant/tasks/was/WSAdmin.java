package com.melnenix.echos.ant.tasks.was;

import com.melnenix.echos.ant.tasks.Arg;
import com.melnenix.echos.common.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class WSAdmin extends Task {
	// required params
	private String wasHome = null;

	// Cannot be null if noWas is false
	private String profilePath = null;

	// Connection type - defaults to NONE
	private String conntype = "NONE";

	// Required if conntype isn't NONE
	private String host = "localhost";
	private String port = "8880";
	private String profileName = null;

	// WsAdmin Heap
	private String wsadminHeap = "1000";

	// Profile script
	private String profileScript = null;
	
	// script to run
	private String script = null;
	private String preScript = null;
	private String currentScript = null;

	// Optional params
	private String user = null;
	private String password = null;
	private List<String> pythonPath = null;
	private List<String> wsadminClasspath = null;
	private boolean noWas = false;
	private boolean failOnError = true;

	private final List<Arg> scriptArgs = new ArrayList<Arg>();
	
	// Debug output and ordered arguments
	private boolean debug = false;
	private boolean useOrderedArgs = false;
	
	private boolean useEncodedArgs = true;
	private File tmpDir = null;

	public WSAdmin() {
	  // Set a tmp Dir used for unzipping required files
	  this.tmpDir = new File(System.getProperty("java.io.tmpdir"), "wsadmin_" + System.currentTimeMillis());
	  this.tmpDir.mkdirs();
	  this.tmpDir.deleteOnExit();
	}

	@Override
	public void execute() throws BuildException {
		if (this.debug) {
			System.out.println("Java Version = " + System.getProperty("java.specification.version") );
		}
		try {
			// encodeArgs rewrites each Arg value in place, for example "a b&c" becomes "a+b%26c",
			// and a quote becomes %27 so it cannot end the Python literal. The decode script is
			// extracted so the Jython side can reverse this.
			if (this.useEncodedArgs) {
				encodeArgs();
				extractDecodeScript();
			}
			boolean usrNoWas = this.noWas;

			if (this.preScript != null) {
				if (this.debug) {System.out.println("Running Prescript - " + this.preScript); }
				// The prescript always runs as plain Jython without a profile, whatever noWas the
				// user set, so it needs no running server or profilePath.
				this.noWas = true;
				setCurrentScript(this.preScript);
				validate();
				runWsAdminCmd();
			}
			
			if (this.script != null) {
				if (this.debug) {System.out.println("Running script - " + this.script); }
				// Restores the user's noWas value after the prescript overrode it. Without this
				// the main script would also run wasless.
				this.noWas = usrNoWas;
				setCurrentScript(this.script);
				validate();
				runWsAdminCmd();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// With failOnError false, the failure is only printed and the build continues.
			if (failOnError) {
				throw new BuildException("wsadmin task failed: " + e.getMessage(), e);
			} else {
				System.err.println(e.getMessage());
			}
		}finally {
		  // Remove the tmp directory containing the decode script and any unziped pythonPath directories
      IOUtil.delete(this.tmpDir);
		}
	}

	/**
	 * Validate required args
	 */
	private void validate() throws BuildException, IOException {
		if (this.wasHome == null) {
			throw new BuildException("wasHome must be specified");
		}

		// profilePath is only needed when running through wsadmin. Wasless runs never read it.
		if (this.profilePath == null && !this.noWas) {
			throw new BuildException("profilePath must be specified");
		}
	}

	/**
	 * Gets whether the OS is Windows
	 *
	 * @return True if the OS is Windows
	 */
	private boolean isWindows() {
		return (System.getProperty("os.name").toLowerCase().contains("win"));
	}

	/**
	 * Run WSAdmin process
	 */
	private void runWsAdminCmd() throws IOException, InterruptedException {
		List<String[]> argBuilder = new ArrayList<String[]>();
		List<String> args = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();

		// common to wasless and was stop/start scripts
		// results should be that cwd = bin
		File workingDir = new File(System.getProperty("user.dir"));
		if (!this.noWas) {
			workingDir = buildWasCommand(args);
		} else {
			buildNoWasCommand(argBuilder, args, sb);
		}
		// Clears the buffer so the inline command starts empty.
		sb.setLength(0);

		// Ordered mode passes the values as positional arguments, after the script in wasless mode.
		// Names are ignored and empty values are dropped. No decode line is added here, so values
		// arrive still URL-encoded when useEncodedArgs is true.
		if (this.useOrderedArgs) {
			if ( this.scriptArgs.size() > 0 ) {

				for (Arg arg : this.scriptArgs ) {
					String name  = arg.getName();
					String value = arg.getVal();
					if (name != null) {
						System.err.println("Named argument [" + name + "] provided when useOrderedArgs is enabled.  Name will be ignored.");
					}
					if (value != null && !"".equals(value) ) {
						args.add(value);
					}
				}
			}
		} else {
			addInlineCommands(args, sb);
		}

		if (this.debug) {
			sb.setLength(0);
			// Mask the password value in the printed command line
			String previous = null;
			for(String word : args) {
				// Prints "****" for the word that follows "-password".
				sb.append("-password".equals(previous) ? "****" : word).append(' ');
				previous = word;
			}
			System.out.println(sb.toString());
		}

		// launch the process
		launch(args, workingDir);
	}

	/**
	 * Adds the inline Commands in
	 *
	 * @param args - The arguments list
	 * @param sb - the command buffer
	 * @throws IOException 
	 */
	private void addInlineCommands(List<String> args, StringBuilder sb) throws IOException {
		// Set up python dict of script args
		if ( this.scriptArgs.size() > 0 ) {
			sb.setLength(0);
			// Builds a Python dict literal. For count=3 and env=dev the result is
			// args=eval("""{'count':3,'env':'dev'}"""). Numbers stay unquoted, and URL encoding
			// leaves digits, '.' and '-' unchanged.
			sb.append("args=eval(\"\"\"{");
			Arg[] argArray = this.scriptArgs.toArray(new Arg[0]);
			for (int i=0; i < argArray.length; i++) {
				Arg arg = argArray[i];
				sb.append('\'').append(arg.getName()).append("':").append(getArgVal(arg));
				if (i+1 < argArray.length) {
					sb.append(',');
				}
			}
			sb.append("}\"\"\")");
			// add script option for wasless
			if (this.noWas) {
				if (this.useEncodedArgs) {
					System.out.println("Adding decode line");
					// Order matters: the args dict is defined first, then decode.py runs over it,
					// then the target script, all in one -c string.
					sb.append("; execfile(\"\"\"" + getDecodeScript().replace('\\', '/') + "\"\"\")");
				}
				sb.append("; execfile(\"\"\"" + getCurrentScript().replace('\\','/') + "\"\"\")");
			}
			args.add("-c");
			args.add(sb.toString());

			sb.setLength(0);
			// In WAS mode the script goes through -f, so only the decode step is added as a second
			// -c after the args dict.
			if (!this.noWas && this.useEncodedArgs) {
				System.out.println("Adding decode line");
				sb.append("execfile(\"\"\"" + getDecodeScript().replace('\\', '/') + "\"\"\")");
				args.add("-c");
				args.add(sb.toString());
				sb.setLength(0);
			}
		}
	}

	/**
	 * Build wasless commandline
	 *
	 * @param argBuilder - the arguments builder
	 * @param args - The arguments list
	 * @param sb - the command buffer
	 * @throws IOException
	 */
	private void buildNoWasCommand(List<String[]> argBuilder,
			List<String> args, StringBuilder sb) throws IOException {
		// Wasless mode runs the Jython bundled with WAS directly on the WAS JRE.
		String javaPath = new File(getWasPath("java/jre/bin/java")).getCanonicalPath();
		args.add(javaPath);

		// classpath
		args.add("-classpath");
		args.add( toPath(getWasPath("optionalLibraries/jython/jython.jar"),
			getWasPath("optionalLibraries/jython"),
			getWasPath("optionalLibraries/jython/Lib")));

		// copy wsadmin properties
		argBuilder.add( new String[] { "python.home", getWasPath("optionalLibraries/jython") });
		argBuilder.add( new String[] { "python.path", getPathAsString(getPythonPath()) });

		// add python and local properties to command line
		for (String[] argument : argBuilder) {
			sb.append("-D")
				.append(argument[0])
				.append("=")
				.append(argument[1]);
			args.add(sb.toString());
			sb.setLength(0);
		}

		args.add("org.python.util.jython");
		// Without named args no inline command runs the script, so Jython is given it to run,
		// ahead of any ordered values.
		if (this.useOrderedArgs || this.scriptArgs.isEmpty()) {
			args.add(getCurrentScript());
		}
	}

	/**
	 * Build wsadmin command
	 *
	 * @param args - The arguments list
	 * @return The working directory for the wsadmin script
	 * @throws IOException
	 */
	private File buildWasCommand(List<String> args) throws IOException {
		// On Windows the .bat script has to run through cmd.exe /C.
		if( isWindows() ) {
			args.add("cmd.exe");
			args.add("/C");
		}

		// command
		args.add(getWasPath("/bin/wsadmin." + (isWindows() ? "bat" : "sh")));

		// Set wsadmin heap options
		String[] perfOptions = {  "-Xms" + this.wsadminHeap + "m",
		                          "-Xmx" + this.wsadminHeap + "m",
		                          "-Xquickstart"};
		for (String s : perfOptions) {
		  args.add("-javaoption");
		  args.add(s);
		}

		// arguments
		args.add("-javaoption");
		// On Windows the path arguments are wrapped in quotes so the batch file does not split
		// them at the ';' separators.
		String quotes = isWindows() ? "\"" : "";
		args.add( quotes + "-Dpython.path=" + getPathAsString(getPythonPath()) + quotes);

		// Add the classpath if we have one
		if (getWsadminClasspath() != null) {
		  args.add("-wsadmin_classpath");
		  args.add( quotes + getPathAsString(getWsadminClasspath()) + quotes);
		}

		// profile
		args.add("-profileName");
		args.add(getProfileName());
		
		// profile profileScript
		if (this.profileScript != null) {
    	args.add("-profile");
		  args.add(getProfileScript());
		}

		// script type - hard coded to jython
		args.add("-lang");
		args.add("jython");

		args.add("-conntype");
		args.add(this.conntype);
		// connection args
		if (!"NONE".equalsIgnoreCase(this.conntype)) {
			args.add("-host");
			args.add(this.host);
			args.add("-port");
			args.add(this.port);
		}
		if (this.user != null) {
			args.add("-user");
			args.add(this.user);
		}
		if (this.password != null) {
			args.add("-password");
			args.add(this.password);
		}

		// script to run
		args.add("-f");
		args.add(getCurrentScript());

		// working directory for the wsadmin script
		return getProfileFile("/bin");
	}


	public String getArgVal (Arg arg ) {
		String val = arg.getVal();

		// Try Integer First
		try {
			// Don't add '', and drop leading zeros, which make Python read octal
			return String.valueOf(Integer.parseInt(val));
		} catch (NumberFormatException nfe) {
			// Do Nothing
		}

    // Java's d and f suffixes, NaN and Infinity are no Python numbers
    if (val.trim().matches(".*[a-zA-Z]")) {
      return "'" + val + "'";
    }

    // Try float next
    try {
      Float.parseFloat(val);
      // Don't add ''
      return val;
    } catch (NumberFormatException nfe) {
      // Do Nothing
    }

    // Try Double Next
    try {
      Double.parseDouble(val);
      // Don't add ''
      return val;
    } catch (NumberFormatException nfe) {
      // Do Nothing
    }

    // Must be a String (Add '')
		return "'" + val + "'";
	}

	/**
	 * Add arguments to the WSAdmin commandline
	 */
	public void addArg( Arg arg ) {
		this.scriptArgs.add(arg);
	}

	private List<String> getPythonPath() throws IOException {
		if (this.pythonPath == null) {
			this.pythonPath = new ArrayList<String>();
			this.pythonPath.add(getWasPath("optionalLibraries/jython/Lib"));
		}

		return this.pythonPath;
	}

	public List<String> getWsadminClasspath() {
	  return this.wsadminClasspath;
	}

	public void setWsadminClasspath(Path classpath)
	  {
	    List<String> path = null;

	    if (classpath != null)
	      {
	        path = Arrays.asList(classpath.list());
	      }

	    this.wsadminClasspath = path;
	  }

	public void setPythonPath(Path pythonPath) throws IOException {
    List<String> path = new ArrayList<String>();
    // The jython Lib directory always comes first and user entries follow. This resolves against
    // wasHome as currently set. With wasHome still null, it ends up relative to the working
    // directory.
    path.add(getWasPath("optionalLibraries/jython/Lib"));

		if (pythonPath != null) {
			// Unzip Entries and use directory path in classpath arg
			for (String p: pythonPath.list()) {
			  File pathEntry = new File(p);
			  if (pathEntry.exists() ) {
			    String lowerName = p.toLowerCase();
          if (lowerName.endsWith(".zip") || lowerName.endsWith(".jar")) {
            String fName = pathEntry.getName();
            // An existing .zip or .jar is unpacked into tmpDir under its name minus the extension,
            // and that directory replaces it. For example, lib/util.zip becomes <tmpDir>/util.
            File dest = new File(this.tmpDir, fName.substring(0,fName.lastIndexOf('.')));
            IOUtil.unzip(dest, new ZipFile(pathEntry));
            p = dest.getAbsolutePath();
          }
			  }
        path.add(p);
			}
		}
		this.pythonPath = path;
	}

	public void setNoWas(boolean noWas) {
		this.noWas = noWas;
	}

	public void setWsadminHeap(String size) {
	  this.wsadminHeap = size;
	}

	private String getPathAsString(List<String> path) {
		return toPath(path.toArray(new String[path.size()]));
	}

	private void launch(List<String> args, File workingDirectory) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.directory(workingDirectory);
		// Merging stderr into stdout lets this single reader thread drain all output, so the child
		// does not block on a full pipe.
		pb.redirectErrorStream(true);
		// Exposes the canonical WAS home to the launched scripts.
		pb.environment().put("REPLACE_WAS_HOME", getWasFile("/").getAbsolutePath());

		final String newline = System.getProperty("line.separator");
		final Process p = pb.start();
		final StringBuilder errorBuffer = new StringBuilder();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				BufferedReader pReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = null;
				boolean errorMode = false;
				try {
					while ((line = pReader.readLine()) != null) {
						// Every line from the first "Traceback" onward is captured. Any captured
						// text fails the run even when the exit code is 0.
						if (line.startsWith("Traceback")) {
							errorMode = true;
						}
						System.out.println(line);
						if (errorMode) {
							errorBuffer.append(line).append(newline);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		// Kills the child process if the JVM exits while wsadmin is still running.
		Thread killer = new Thread() {
			@Override
			public void run() {
				if (p != null) {
					p.destroy();
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(killer);

		Thread reader = new Thread(r);
		reader.setDaemon(true);
		reader.start();
		// A non-zero exit code is reported before any captured Jython error.
		int exitCode = p.waitFor();
		Runtime.getRuntime().removeShutdownHook(killer);
		if (exitCode != 0) {
			throw new RuntimeException("wsadmin terminated abnormally.");
		}
		reader.join();

		if (errorBuffer.length() > 0) {
			throw new RuntimeException("Jython encountered an error: " + newline + errorBuffer.toString());
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = Integer.toString(port);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setWasHome( File wasHome )
	{
	  this.wasHome = wasHome.getAbsolutePath();
	}

	public void setConnType(String conntype) {
		this.conntype = conntype;
	}

	public void setProfilePath(File profilePath) {
		this.profilePath = profilePath.getAbsolutePath();
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
  public void setProfileScript(File script) {
    this.profileScript = script.getAbsolutePath();
  }
  
  public String getProfileScript() {
    return this.profileScript;
  }


	public void setFailOnError(boolean doFail) {
		this.failOnError = doFail;
	}
	
	private String getDecodeScript() {
	  // Must match the destination used by extractDecodeScript.
	  return this.tmpDir + "/decode.py";
	}
	
	private void setCurrentScript(String script) throws IOException {
	  File f = new File(script);
	  // Absolute or existing paths are used as absolute paths, since wsadmin runs in the profile's
	  // bin folder. Otherwise the first python.path entry containing the script wins. If none does,
	  // the raw value is kept.
	  if ( f.isAbsolute() || f.exists() ) {
	    // Absolute script and hope for the best
	    this.currentScript = f.getAbsolutePath();
	  
	  } else { // Relative File, check against python.path
	    for (String entry: getPythonPath()) {
	      File possibility = new File(entry, script);
	      if (possibility.exists()) {
	        this.currentScript = possibility.getAbsolutePath();
	        return;
	      }
	    }
	    // If we do not, we just stash the un changed value ( Hope for the best )
      this.currentScript = script;
	  }
	}

	private String getCurrentScript() throws IOException {
	  return this.currentScript;
	}
	
	
  public String getPreScript() {
    return preScript;
  }

  public void setPreScript(String preScript) {
    System.out.println("Prescript was: " + preScript);
    this.preScript = preScript;
  }

	/**
	 * Get the profile name or parse out of the profilePath if null
	 *
	 * @return The profile name
	 */
	public String getProfileName() {
		// Falls back to the last segment of profilePath, so /opt/was/profiles/node1 gives node1.
		// Throws when both are unset.
		if (this.profileName == null) {
			if (this.profilePath != null) {
				return new File(this.profilePath).getName();
			} else {
				throw new BuildException();
			}
		}
		return this.profileName;
	}

	public void setUser(String usr) {
		this.user = usr;
	}

	public void setPassword(String pwrd) {
		this.password = pwrd;
	}

	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * Gets the canonical path of a location under the WAS home
	 *
	 * @return The canonical path as String
	 * @throws IOException
	 */
	private String getWasPath(String portion) throws IOException {
		return getWasFile(portion).getCanonicalPath();
	}
	private File getWasFile(String location) throws IOException {
		File f = new File(this.wasHome, location);
		return f.getCanonicalFile(); // Normalize and make an absolute path
	}

	private File getProfileFile(String location) {
		return new File(this.profilePath, location);
	}

	private String toPath(String... strings) {
		String sep = System.getProperty("path.separator");
		StringBuilder sb = new StringBuilder();
		if (strings != null) {
			for (int i=0; i < strings.length; i++) {
				sb.append(strings[i]);
				if (i+1 < strings.length) {
					sb.append(sep);
				}
			}
		}
		// Joins entries with the platform path separator and turns backslashes into forward
		// slashes. For example, C:\a and C:\b become "C:/a;C:/b" on Windows.
		return sb.toString().replace('\\','/');
	}

	public void setUseOrderedArgs(boolean useOrderedArgs) {
		this.useOrderedArgs = useOrderedArgs;
	}

	private void encodeArgs() throws UnsupportedEncodingException {
	  if (this.debug) {System.out.println("Encoding Arguments"); }
	  for (Arg arg : this.scriptArgs) {
	    String originalVal = arg.getVal();
	    String val = URLEncoder.encode(originalVal, "UTF-8");
	    arg.setValue(val);
	    if (this.debug) {System.out.println(arg.getName() + " = " + originalVal + "  -->  " + val); }
	  }

	}

	private void extractDecodeScript() throws FileNotFoundException,  IOException {
    File dest = new File(this.tmpDir, "decode.py");
    InputStream input = null;
    OutputStream output = null;
    // An existing decode.py is reused rather than copied again.
    if (!dest.exists()) { // Only open if needed
      try {
        input = this.getClass().getResourceAsStream("/com/melnenix/echos/scripts/decode.py");
        output = new FileOutputStream(dest);

        byte[] buf = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buf)) > 0) {
            output.write(buf, 0, bytesRead);
        }
      } finally {
        if (input != null) input.close();
        if (output != null) output.close();
      }
    }
  }

  public boolean isUseEncodedArgs() {
    return useEncodedArgs;
  }

  /**
   * Use URL encoding on Named Args
   * @param useEncodedArgs use url encoded arguments
   */
  public void setUseEncodedArgs(boolean useEncodedArgs) {
    this.useEncodedArgs = useEncodedArgs;
  }


}
