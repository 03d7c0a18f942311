package de.zalbeza.maprender.resources.output;

import de.zalbeza.maprender.request.RenderRequest;

/**
 * One output target that receives every finished render request.
 */
public interface IRenderOutputPersister {

    /**
     * Write out any data tile related to this request
     */
    void persistTile(final RenderRequest renderRequestToSave);


}
