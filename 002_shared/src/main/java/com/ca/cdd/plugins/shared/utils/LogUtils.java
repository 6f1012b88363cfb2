/*
 * Redirects logback's rolling log files into a new folder at runtime, keeping each file's name.
 * The folder is created if missing and then probed for writability with a throwaway file; only
 * when both checks pass are the appenders of every logger in the logback context switched. Casting
 * the SLF4J factory to logback's LoggerContext requires logback to be the bound SLF4J
 * implementation.
 */
package com.ca.cdd.plugins.shared.utils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private static final Logger log = LoggerFactory.getLogger(LogUtils.class);

    public static void changeLogLocation(Path newLogFolderPath) {
        // The && order matters: the write probe needs the folder that checkAndCreateLogFolder may
        // have just created.
        if (checkAndCreateLogFolder(newLogFolderPath) && checkWritePermission(newLogFolderPath)) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            for (ch.qos.logback.classic.Logger logger : loggerContext.getLoggerList()) {
                Iterator<Appender<ILoggingEvent>> appenderIterator = logger.iteratorForAppenders();
                while (appenderIterator.hasNext()) {
                    Appender<ILoggingEvent> appender = appenderIterator.next();
                    if (appender instanceof RollingFileAppender) {
                        RollingFileAppender<ILoggingEvent> rollingFileAppender = (RollingFileAppender<ILoggingEvent>) appender;
                        File file = new File(rollingFileAppender.getFile());
                        String fileName = file.getName();
                        // Only the file name survives the move: <old folder>/app.log becomes <new
                        // folder>/app.log.
                        Path newLogFilePath = Paths.get(newLogFolderPath.toString(), fileName);
                        log.info("Home folder is '{}'. Switching from '{}' log file to '{}' log file.", newLogFolderPath, file.getAbsolutePath(), newLogFilePath.toString());
                        rollingFileAppender.setFile(newLogFilePath.toString());
                        // setFile only records the new name; rollover makes the appender close its
                        // current file and reopen at the configured, now new, path.
                        rollingFileAppender.rollover();
                        log.info("Home folder is '{}'. Switching from '{}' log file to '{}' log file.", newLogFolderPath, file.getAbsolutePath(), newLogFilePath.toString());
                    }
                }
            }
        }

    }

    private static boolean checkWritePermission(Path newLogFolderPath) {
        try {
            log.info("Checking write permission inside {}", newLogFolderPath);
            // Creating and deleting a real file tests actual write access instead of relying on
            // permission flags.
            Path tmpPath = Files.createTempFile(newLogFolderPath, "deleteTmpFile",".txt");
            Files.delete(tmpPath);
            return true;
        } catch (IOException e) {
            log.error("Failed to create log file at '{}'.", newLogFolderPath, e);
            return false;
        }
    }

    private static boolean checkAndCreateLogFolder(Path newLogFolderPath) {
        try {
            // An existing path is accepted as it is; createDirectories also creates any missing
            // parent folders.
            if (!newLogFolderPath.toFile().exists()) {
                log.info("log folder does not exists at path {} ,trying to create it...", newLogFolderPath);
                Files.createDirectories(newLogFolderPath);
            }
            return true;
        } catch (IOException e) {
            log.error("Failed to create log folder at '{}'. Using current existing logs folder .", newLogFolderPath, e);
            return false;
        }
    }
}
