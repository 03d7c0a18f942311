/*
 * Collects output persisters and fans each finished render request out to all of them in the order
 * they were added. init adds one persister per configured output section, in the order file, FTP,
 * SQLite, image, and addPersister appends further ones.
 */
package de.zalbeza.maprender.resources.output;

import de.zalbeza.maprender.config.xml.RenderConfigurationOutput;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.file.FilePersister;
import de.zalbeza.maprender.resources.file.TilesAsImagePersister;
import de.zalbeza.maprender.resources.ftp.FtpPersister;
import de.zalbeza.maprender.resources.sqlitedb.SqLiteDbPersister;

import java.util.ArrayList;

public class RenderOutputQueue {


    /**
     * Shared by init and addPersister. Both only append, so calling init twice registers each
     * persister again.
     */
    private ArrayList<IRenderOutputPersister> persisters = new ArrayList<>();



    public void addPersister(IRenderOutputPersister persister) {
        this.persisters.add(persister);
    }


    /**
     * Write out any data tile related to this request
     */
    public void persistAllTiles(final RenderRequest renderRequestToSave) {
        // Persisters run one after another on the caller's thread; an exception from one stops the
        // rest.
        for (IRenderOutputPersister persister : persisters) {

            persister.persistTile(renderRequestToSave);
        }
    }


    public void init(RenderConfigurationOutput outputConfig) {
        // A null configuration registers nothing, leaving persistAllTiles a no-op unless
        // addPersister was used.
        if (outputConfig != null) {
            if (outputConfig.getFile() != null)
                persisters.add(new FilePersister());

            if (outputConfig.getFtp() != null)
                persisters.add(new FtpPersister());

            if (outputConfig.getSqLiteDb() != null)
                persisters.add(new SqLiteDbPersister());

            if (outputConfig.getImage() != null)
                persisters.add(new TilesAsImagePersister());
        }
    }


}
