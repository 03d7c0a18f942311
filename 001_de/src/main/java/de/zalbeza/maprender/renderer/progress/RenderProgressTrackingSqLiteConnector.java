/*
 * Resolves the SQLite file used for a job's progress tracking from the job's progress settings. A
 * null path means no tracking database is configured for that job.
 */
package de.zalbeza.maprender.renderer.progress;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.config.xml.RenderConfigurationJobProgress;
import de.zalbeza.maprender.resources.sqlitedb.AbstractSqLiteDbConnector;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderProgressTrackingSqLiteConnector extends AbstractSqLiteDbConnector {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private RenderConfigurationJob job;

    public RenderProgressTrackingSqLiteConnector(final RenderConfiguration configuration,
            final RenderConfigurationJob job) {
        super(configuration);
        // job must be set before the lookup below, because getFileFromConfiguration returns null
        // while job is null.
        this.job = job;
        file = getFileFromConfiguration(configuration);
    }

    @Override
    protected String getFileFromConfiguration(final RenderConfiguration configuration) {
        if (job != null) {
            RenderConfigurationJobProgress jobProgress = job.getProgress();
            if (jobProgress != null) {
                String trackprogressFile = jobProgress.getSqliteDB();
                if (trackprogressFile != null) {
                    Optional<File> dbFile = super.getFile(trackprogressFile, true);
                    // isConfigured becomes true only when the lookup yields a file, and that
                    // file's absolute path is returned.
                    if (dbFile.isPresent()) {
                        isConfigured = true;
                        return dbFile.get().getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

}
