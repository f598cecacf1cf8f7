/*
 * Command-line entry point of the cluster root. It obtains itself as a bean from a Spring XML
 * context, then either runs an interactive console menu or, based on the second character of the
 * first argument, runs one job file, a list of job files, a folder of job files, or a purge of old
 * database data. Every job path ends in processJob, which deserializes a MassAligningJob, hands it
 * to the injected RemoteMassAligner and blocks until the returned future completes. The aligner
 * and the database handler are wired through the required setters, so a usable instance must come
 * from initClusterRoot. All console prompts read from one shared reader on standard input.
 */
package de.valvaza.cs.agak.jaguc.cluster.root;

import de.valvaza.cs.agak.jaguc.remote.ClusterRootException;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.RemoteMassAligner;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {
  private final Logger logger = Logger.getLogger(Main.class);

  private RemoteMassAligner remoteMassAligner;
  private RootDBHandler dbHandler;
  /**
   * One buffered reader is shared by the menu, the file and folder prompts and removeGarbage, so
   * input buffered by one prompt is not lost to the next, as it could be if each prompt wrapped
   * System.in anew.
   */
  private final BufferedReader input = new BufferedReader(new InputStreamReader(
      System.in));

  /**
   * Set by the Spring context that initClusterRoot loads; processJob runs jobs through it and
   * execSingleJobWithFrame registers its progress frame with it.
   */
  @Required
  public void setRemoteMassAligner(RemoteMassAligner remoteMassAligner) {
    this.remoteMassAligner = remoteMassAligner;
  }

  /**
   * Set by the Spring context; within this class only removeGarbage uses it.
   */
  @Required
  public void setDbHandler(RootDBHandler dbHandler) {
    this.dbHandler = dbHandler;
  }

  /**
   * The context is built before any argument is examined, so a wiring failure stops the program
   * before any mode starts. The mode letter is args[0].charAt(1), so "-m jobs.txt -u" selects the
   * multiple-jobs branch.
   */
  public static void main(String[] args) {
    Main clusterRoot = initClusterRoot();
    System.out.println("***** JAguc Cluster-Root v1.0 *****");
    // Urgency stays false unless there is exactly a third argument equal to "-u".
    boolean urgent = false;
    if (args.length == 0) {
      System.out.println("***** Interactive Mode *****");
      clusterRoot.runInteractiveMode();
    } else {
      switch (args[0].charAt(1)) {
      case 'w':
        // Frame mode reads its arguments in another order: args[1] is the urgency flag, matched as
        // a bare "u", and args[2] is the job file, as in "-w u job.jjf".
        clusterRoot.execSingleJobWithFrame(args[2], args[1].equals("u"));
        break;
      case 's':
        System.out.println("***** Single Job Mode *****");
        if (args.length == 3) {
          urgent = args[2].equals("-u");
        }
        clusterRoot.execSingleJob(args[1], urgent);
        break;
      case 'm':
        System.out.println("***** Multiple Jobs Mode *****");
        if (args.length == 3) {
          urgent = args[2].equals("-u");
        }
        clusterRoot.execMultipleJobs(args[1], urgent);
        break;
      case 'f':
        System.out.println("***** Folder of Jobs Mode *****");
        if (args.length == 3) {
          urgent = args[2].equals("-u");
        }
        clusterRoot.execFolderOfJobs(args[1], urgent);
        break;
      case 'g':
        System.out.println("***** Garbage Collector Mode *****");
        // Date and time are used only when both are given; with any other argument count
        // removeGarbage gets empty strings and prompts for them.
        if (args.length == 3) {
          clusterRoot.removeGarbage(args[1], args[2]);
        } else {
          clusterRoot.removeGarbage("", "");
        }
        break;
      case 'i':
        System.out.println("***** Interactive Mode *****");
        clusterRoot.runInteractiveMode();
        break;

      default:
        System.out.println("Error: Incorrect parameter.");
        clusterRoot.printUsage();
        break;
      }
    }
  }

  /**
   * reads a MassAligningJob from a file, deserializes it and executes it
   * internally, waiting for execution to finish
   * 
   * @param filename
   *          name of the file from which the job is read
   * @param urgent
   *          true if job execution should be immediate
   * @return "DONE" if everything went well
   * @throws ClusterRootException
   */
  private String processJob(String filename, boolean urgent)
      throws ClusterRootException {
    // get() on the returned future blocks until remote execution ends, so every caller runs its
    // jobs strictly one after another.
    try {
      File jobfile = new File(filename);
      logger.info("<processJob>\tReading job from " + jobfile);
      // The whole file is read as one serialized object; corrupt data raises
      // SerializationException and an object of another type raises ClassCastException, and both
      // map to the same ClusterRootException below.
      MassAligningJob job = (MassAligningJob) SerializationUtils
          .deserialize(new BufferedInputStream(new FileInputStream(jobfile)));
      logger.info("<processJob>\tStarting job " + job.jobId());
      remoteMassAligner.executeJob(job, urgent).get();
      logger.info("<processJob>\tSuccessfully finished job executing, exiting");
      // This literal is the success result that execMultipleJobs and execFolderOfJobs write into
      // their log files.
      return "DONE";
    } catch (FileNotFoundException e) {
      logger.error("<processJob>\tThe specified job file does not exist.", e);
      throw new ClusterRootException(
          "The specified job file does not exist.\n" + e.toString(), e);
    } catch (SerializationException | ClassCastException e) {
      logger.error("<processJob>\tThe job file holds no mass aligning job.", e);
      throw new ClusterRootException(
          "The job file holds no mass aligning job.\n" + e.toString(), e);
    } catch (InterruptedException e) {
      logger.error("<processJob>\tAn error occurred while creating the aligner.", e);
      throw new ClusterRootException(
          "An error occurred while creating the aligner.", e);
    } catch (ExecutionException e) {
      logger.error("<processJob>An error occurred while processing the job.", e);
      throw new ClusterRootException(
          "An error occurred while processing the job.", e);
    }
  }

  /**
   * The context is loaded from the classpath, and the returned object is its "clusterRoot" bean,
   * which is why the setters are filled. The shutdown hook closes the context when the JVM shuts
   * down.
   */
  private static Main initClusterRoot() {
    AbstractApplicationContext context = new ClassPathXmlApplicationContext(
        "de/valvaza/cs/agak/jaguc/cluster/root/clusterRootContext.xml");
    context.registerShutdownHook();
    return context.getBean("clusterRoot", Main.class);
  }

  /**
   * prints usage help to the console
   */
  private void printUsage() {
    System.out
        .println("Usage: java -jar cluster-root.jar [-option] [-args] [-u]\n\nwhere options are:");
    System.out.println("\t-i\tinteractive mode (no argument)");
    System.out
        .println("\t-s\t<filename of JJF file>\n\t\t\texecutes the specified mass aligning job and shuts down");
    System.out
        .println("\t-m\t<filename of TXT file>\n\t\t\texecutes all mass aligning jobs in the specified text file and shuts down");
    System.out
        .println("\t-f\t<directory>\n\t\t\texecutes all mass aligning jobs in the specified folder and shuts down");
    System.out
        .println("\t-g\t[<date> <time>]\n\t\t\tremoves obsolete data of all finished mass aligning jobs\n\t\t\t\t<date> and <time> can be specified directly as parameters;\n\t\t\t\totherwise the programme will ask for them;\nformat for <date>: YYYY-MM-DD; format for <time>: HH-MM-SS");
    System.out
        .println("\nBehind the name of the file / folder, you can declare the execution of the job urgent typing '-u'.\n");
  }

  /**
   * enables the user to chose and execute some of the program's functions via
   * an interactive mode on the console
   */
  private void runInteractiveMode() {
    logger.info("<runInteractiveMode>\tInteractive mode started");
    // The menu repeats until option 6 is chosen or input ends; each pass reads one line and
    // dispatches on it.
    boolean cont = true;

    while (cont) {
      System.out
          .print("Your options:\n1) Execute one mass aligning job\n2) Execute multiple mass aligning jobs specified in a file"
              + "\n3) Execute all mass aligning jobs in a folder\n4) Remove garbage from database\n5) Show help\n6) Exit programme"
              + "\n\nPlease enter the number of the option you want to choose: ");
      try {
        String line = input.readLine();
        // the end of the input exits as option 6 does
        int choice = line == null ? 6 : Integer.parseInt(line);
        switch (choice) {
        case 1:
          logger.info("<runInteractiveMode>\tSingle job option chosen");
          System.out
              .print("\nPlease enter the name of the job file you want to execute.\nFilename: ");
          String filename = null;
          try {
            filename = input.readLine();
          } catch (IOException e) {
            System.out.println("No valid input.");
          }
          boolean urgent = false;
          System.out
              .print("\nDo you want to declare the processing of the job as urgent? (y/n) ");
          try {
            String yesOrNo = input.readLine();
            // Only an exact lowercase "y" makes the job urgent; "Y", "yes" or an empty line leave
            // it false.
            urgent = yesOrNo.equals("y");
          } catch (IOException e) {
            System.out
                .println("You did not enter 'y' or 'n'. The job will be treated as non-urgent.");
          }
          if (new File(filename).exists()) {
            // processJob is called directly here, so its ClusterRootException reaches the handler
            // at the end of the loop, is printed, and the menu is shown again.
            processJob(filename, urgent);
          } else {
            System.out.println("A job file with this name does not exist.\n\n");
          }
          break;
        case 2:
          logger.info("<runInteractiveMode>\tMultiple jobs option chosen");
          System.out
              .print("\nPlease enter the name of the text file.\nFilename: ");
          filename = null;
          try {
            filename = input.readLine();
          } catch (IOException e) {
            System.out.println("No valid input.");
          }
          urgent = false;
          System.out
              .print("\nDo you want to declare the processing of the job as urgent? (y/n) ");
          try {
            String yesOrNo = input.readLine();
            urgent = yesOrNo.equals("y");
          } catch (IOException e) {
            System.out
                .println("You did not enter 'y' or 'n'. The job will be treated as non-urgent.");
          }
          if (new File(filename).exists()) {
            // execMultipleJobs reports its own errors and writes its results to a log beside the
            // list file.
            execMultipleJobs(filename, urgent);
          } else {
            System.out.println("A file with this name does not exist.\n\n");
          }
          break;
        case 3:
          logger.info("<runInteractiveMode>\tFolder of jobs option chosen");
          System.out.print("\nPlease enter the name of the folder.\nFolder name: ");
          String folderName = null;
          try {
            folderName = input.readLine();
          } catch (IOException e) {
            System.out.println("No valid input.");
          }
          urgent = false;
          System.out
              .print("\nDo you want to declare the processing of the job as urgent? (y/n) ");
          try {
            String yesOrNo = input.readLine();
            urgent = yesOrNo.equals("y");
          } catch (IOException e) {
            System.out
                .println("You did not enter 'y' or 'n'. The job will be treated as non-urgent.");
          }
          if (new File(folderName).exists()) {
            execFolderOfJobs(folderName, urgent);
          } else {
            System.out.println("A folder with this name does not exist.\n\n");
          }
          break;
        case 4:
          logger.info("<runInteractiveMode>\tRemove garbage option chosen");
          // Empty strings make removeGarbage prompt for date and time on the console.
          removeGarbage("", "");
          break;
        case 5:
          logger.info("<runInteractiveMode>\tShow help option chosen");
          printUsage();
          break;
        case 6:
          logger.info("<runInteractiveMode>\tExit programme option chosen");
          cont = false;
          System.out.println("Goodbye!");
          break;
        default:
          System.out.println("There is no option with this number.");
          break;
        }
      } catch (NumberFormatException e) {
        System.out
            .println("Your input was not a number. Please enter one of the numbers above.");
        logger.warn("<runInteractiveMode>\tInput was not a number.", e);
      } catch (IOException e) {
        System.out.println("Please enter one of the numbers above.");
        logger.warn("<runInteractiveMode>\tNon-existing option was chosen.", e);
      } catch (ClusterRootException e) {
        System.out.println(e.toString());
        logger.error("<runInteractiveMode>\t" + e.toString(), e);
      }
    }
  }

  /**
   * loads a MassAligningJob from a file and executes it
   * 
   * @param filename
   *          name of the file where the job is stored
   * @param urgent
   *          true if the processing of the job shall be immediately (defaults
   *          to false)
   */
  private void execSingleJob(String filename, boolean urgent) {
    try {
      // The existence check turns a missing file into a plain console message instead of a wrapped
      // ClusterRootException from processJob.
      if (!new File(filename).exists()) {
        throw new FileNotFoundException("Job file " + filename
            + " could not be found");
      }
      logger.info("<execSingleJob>\tStarting job execution of " + filename);
      processJob(filename, urgent);
    } catch (FileNotFoundException e) {
      logger.error("<execSingleJob>\t" + e.getMessage(), e);
      System.out.println(e.getMessage());
    } catch (ClusterRootException e) {
      logger.error("<execSingleJob>\tThe mass aligning job in file\n"
          + filename + "\ncould not be executed.", e);
      System.out.println("The mass aligning job in file\n" + filename
          + "\ncould not be executed.\n" + e.toString());
    }
  }

  /**
   * loads an arbitrary number of MassAligningJobs from a file and executes them
   * one by one. the result of each job is written to a log file next to the
   * text file
   * 
   * @param filename
   *          name of the text file where the job names are stored
   * @param urgent
   *          true if job execution should be immediate
   */
  private void execMultipleJobs(String filename, boolean urgent) {
    try {
      logger.info("<execMultipleJobs>\tReading job names from file " + filename);
      File jobFiles = new File(filename);
      BufferedReader br = new BufferedReader(new InputStreamReader(
          new DataInputStream(new FileInputStream(jobFiles))));
      ArrayList<String> jobs = new ArrayList<String>();
      String job;
      // Each line, blank ones included, is taken as a job file path and resolved against the
      // working directory, not the list file's folder; a blank or bad line fails inside processJob
      // and is logged as that job's result.
      while ((job = br.readLine()) != null) {
        jobs.add(job);
      }
      br.close();
      // The last three characters are replaced with "log", so "runs/jobs.txt" gives
      // "runs/jobs.log"; a name shorter than three characters throws
      // StringIndexOutOfBoundsException, which this method does not catch.
      File log = new File(filename.substring(0, filename.length() - 3) + "log");
      log.createNewFile();
      // FileWriter without append mode truncates a log left by an earlier run.
      PrintWriter pw = new PrintWriter(new FileWriter(log));
      logger.info("<execMultipleJobs>\tStarting execution of jobs");
      // A failing job does not stop the loop; its exception text takes the place of "DONE" in the
      // log line.
      for (int i = 0; i < jobs.size(); i++) {
        String res;
        try {
          res = processJob(jobs.get(i), urgent);
        } catch (ClusterRootException e) {
          logger.warn("<execMultipleJobs>\tJob " + jobs.get(i)
              + " could not be processed successfully.", e);
          res = e.toString();
        }
        pw.println(jobs.get(i) + " --> " + res + "\n");
      }
      // The log is flushed and closed only when the loop ends normally; an IOException earlier
      // skips both.
      pw.flush();
      pw.close();
    } catch (FileNotFoundException e) {
      logger.error("<execMultipleJobs>\tFile with job names does not exist.", e);
      System.out.println("File " + filename + " with job name does not exist.");
    } catch (IOException e) {
      logger.error("<execMultipleJobs>\tAn error occurred while reading the the job names.", e);
      System.out
          .println("An error occurred while reading the the job names.");
    }
  }

  /**
   * executes all MassAligningJobs in all JJF-files in a folder one by one
   * 
   * @param folderName
   *          name of the folder where the job files are stored
   * @param urgent
   *          true if job execution should be immediate
   */
  private void execFolderOfJobs(String folderName, boolean urgent) {
    try {
      logger.info("<execFolderOfJobs>\tReading job names from file");

      // Only names ending in lowercase ".jjf" pass the filter, in whatever order File.list returns
      // them.
      String[] jobFiles = new File(folderName)
          .list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
              return name.endsWith(".jjf");
            }
          });
      // File.list returns null when the path is not a readable directory; that case is mapped to
      // the same message as a missing folder.
      if (jobFiles == null) {
        throw new FileNotFoundException(folderName);
      }
      
      // The run log lives inside the job folder and is overwritten on every run; its ".log" suffix
      // keeps it out of the job filter.
      File log = new File(folderName, "JAgucFolderRun.log");
      log.createNewFile();
      PrintWriter fw = new PrintWriter(new FileWriter(log));
      logger.info("<execFolderOfJobs>\tStarting execution of jobs");
      for (int i = 0; i < jobFiles.length; i++) {
        String res;
        try {
          // The path is joined with the folder because File.list returns bare names, which would
          // otherwise resolve against the working directory.
          res = processJob(new File(folderName, jobFiles[i]).getPath(), urgent);
        } catch (ClusterRootException e) {
          logger.warn("<execFolderOfJobs>\tJob " + jobFiles[i] +
              " could not be processed successfully.", e);
          res = e.toString();
        }
        fw.println(jobFiles[i] + " --> " + res + "\n");
      }
      fw.flush();
      fw.close();
    } catch (FileNotFoundException e) {
      logger.error("<execFolderOfJobs>\tFolder does not exist.", e);
      System.out
          .println("Folder " + folderName + " does not exist.");
    } catch (IOException e) {
      logger.warn("<execFolderOfJobs>\tAn error occurred while creating the log file.", e);
      System.out.println("An error occurred while creating the log file.");
    }
  }

  /**
   * removes superfluous data of mass aligning jobs executed before the given
   * date and time from the database
   */
  private void removeGarbage(String date, String time) {
    // Holds year, month, day, hour, minute and second, in that order.
    int[] values = new int[6];
    logger.info("<removeGarbage>\tReading date and time");
    try {
      // If either string is empty both are prompted for, so a date passed together with an empty
      // time is replaced too.
      if (date.equals("") || time.equals("")) {
        System.out
            .print("\nPlease enter date and time. All superfluous data of mass aligning jobs executed prior to the date and time will be removed.\nDate (YYYY-MM-DD): ");
        try {
          date = input.readLine();
        } catch (IOException e) {
          System.out.println("No valid input.");
          throw e;
        }
        System.out.println("Time (HH-MM-SS): ");
        try {
          time = input.readLine();
        } catch (IOException e) {
          System.out.println("No valid input.");
          throw e;
        }
      }
      // Parsing is by fixed position: characters 0–3, 5–6 and 8–9 of the date, and 0–1, 3–4 and
      // 6–7 of the time, so "14-30-00" yields 14, 30 and 0. The separators are skipped without
      // being checked, and a string that is too short is reported as a format error by the handler
      // at the end.
      values[0] = Integer.parseInt(date.substring(0, 4));
      values[1] = Integer.parseInt(date.substring(5, 7));
      values[2] = Integer.parseInt(date.substring(8, 10));
      values[3] = Integer.parseInt(time.substring(0, 2));
      values[4] = Integer.parseInt(time.substring(3, 5));
      values[5] = Integer.parseInt(time.substring(6, 8));
      System.out
          .print("\nPlease confirm that you want to removed all superfluous data of mass aligning jobs executed prior to the "
              + date + " at " + time + ".\n" + "Remove (y/n): ");
      try {
        String yesOrNo = input.readLine();
        // Only the first character is examined, so "yes" confirms, while an empty reply throws
        // IndexOutOfBoundsException and is reported like an invalid answer.
        switch (yesOrNo.charAt(0)) {
        case 'y':
          logger.info("<removeGarbage>\tDeleting outdated data.");

          Calendar now = Calendar.getInstance();
          Calendar threshold = Calendar.getInstance();
          // Calendar months are zero-based
          threshold.set(values[0], values[1] - 1, values[2], values[3], values[4],
              values[5]);

          // The interval is how long ago the threshold lies, in milliseconds; a threshold two
          // hours before now gives 7,200,000, and that span, wrapped in java.sql.Time, is what the
          // handler receives.
          long interval = now.getTimeInMillis() - threshold.getTimeInMillis();

          dbHandler.findAndDeleteDBGarbage(new Time(interval));
          break;

        case 'n':
          System.out.println("No data has been deleted.");
          break;
        default:
          // Any answer not starting with 'y' or 'n' is routed to the same message as a failed
          // read.
          throw new IOException();
        }
      } catch (IOException | IndexOutOfBoundsException e) {
        System.out
            .println("You did not enter 'y' or 'n'. No data has been deleted.");
      }
    } catch (IOException e) {
      System.out.println("Please enter correct date and time "
          + "in the displayed format.");
    } catch (NumberFormatException | IndexOutOfBoundsException e) {
      System.out
          .println("Date and / or time was entered in an incorrect format.");
      System.out.println("Date: YYYY-MM-DD\tTime: HH-MM-SS");
    }

  }

  /**
   * loads a MassAligningJob from a file, executes it and shows its progress in
   * a frame
   * 
   * @param filename
   *          name of the file where the job is stored
   * @param urgent
   *          true if the job's processing should be immediately (defaults to
   *          false)
   */
  private void execSingleJobWithFrame(String filename, boolean urgent) {
    // The frame shows the job file's name without its directory.
    final String jobId = new File(filename).getName();
    final BackgroundSampleRunFrame frame = new BackgroundSampleRunFrame(jobId);
    logger.info("<execSingleJobWithFrame>\tOpening frame");
    String question = "Are you sure you want to close this window?\n\nJAguc"
        + " will continue processing the job, but you will not be able to "
        + "monitor progress.";
    String heading = "User Confirmation";

    // Closing the window needs a confirmation and only disposes the frame; processJob keeps
    // blocking and the job keeps running.
    WindowListener wl = new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        int confirmed = JOptionPane.showConfirmDialog(null, question, heading,
            JOptionPane.YES_NO_OPTION);

        if (confirmed == JOptionPane.YES_OPTION) {
          frame.dispose();
        }
      }
    };
    frame.addWindowListener(wl);
    frame.setVisible(true);
    // With DO_NOTHING_ON_CLOSE, closing is decided only by the listener above, so declining the
    // dialog keeps the window open.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // The frame is registered as a task listener before the job starts, so it receives progress
    // events from the beginning.
    remoteMassAligner.addTaskListener(frame);
    try {
      if (!new File(filename).exists()) {
        throw new FileNotFoundException("Job file " + filename
            + " could not be found");
      }
      logger.info("<execSingleJobWithFrame>\tStarting execution of job file "
          + filename);
      processJob(filename, urgent);
      // After success the confirmation listener is removed and closing the window exits the JVM.
      frame.removeWindowListener(wl);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    } catch (FileNotFoundException e) {
      logger.error("<execSingleJobWithFrame>\t" + e.getMessage(), e);
      // A missing job file is only reported on the console; the frame stays open and gets no
      // failure report.
      System.out.println(e.getMessage());
    } catch (ClusterRootException e) {
      logger.error("<singleJobWithFrame>\tThe mass aligning job in file\n"
          + filename + "\ncould not be executed.", e);
      // The frame receives the failure as a table with the keys "step" and "cause", the latter
      // holding the exception itself.
      Hashtable<String, Object> results = new Hashtable<String, Object>();
      results.put("step", "\"Executing job\"");
      results.put("cause", e);
      frame.reportFail(results);
    }
  }
}
