package com.telroria.xtat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs Main in a child JVM the way the launcher 002_xtat/tvdxtat does: with the program home of the
 * repository and its logging configuration, in a working directory of the test's own.
 */
final class ProgramRun {

  final int exitCode;
  final String output;

  private ProgramRun(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  static File home() throws Exception {
    return new File("../home").getCanonicalFile();
  }

  /** Copies a trace of src/test/resources into dir under the given name. */
  static File trace(File dir, String resource, String name) throws Exception {
    File target = new File(dir, name);
    Files.copy(new File("src/test/resources", resource).toPath(), target.toPath());
    return target;
  }

  static ProgramRun run(File dir, String... args) throws Exception {
    return run(dir, home(), args);
  }

  /** Runs Main in dir with the given program home; a null home leaves out -Dtvdxtat.home. */
  static ProgramRun run(File dir, File programHome, String... args) throws Exception {
    String home = home().getPath();
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    if (programHome != null) {
      command.add("-Dtvdxtat.home=" + programHome.getPath());
    }
    command.add("-Djava.util.logging.config.file=" + home + "/config/logging.properties");
    command.add("com.telroria.xtat.Main");
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new ProgramRun(process.waitFor(), output);
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
