/*
 * Reads the main renderer configuration XML with JAXB, then for each job reads the separate OSM
 * map file that the job names and links the map and the job to each other. Once every job's map is
 * loaded, four passes run over all jobs in a fixed order: layers receive the styles they name,
 * each rule under those styles gets a built filter, styles, rules and symbolizers get parent
 * references, and each layer is flagged for collision elements. The filter and collision passes
 * walk layer.getStyles(), so they depend on the linking pass running first. The parent pass walks
 * the map's own style list instead. A missing file or a failed parse ends the whole load with
 * ConfigurationException, and the result is wrapped in a new RenderConfiguration.
 */
package de.zalbeza.maprender.config;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.config.xml.RenderConfigurationJobs;
import de.zalbeza.maprender.config.xml.RenderConfigurationMaprender;
import de.zalbeza.maprender.config.xml.osm.OsmFontSet;
import de.zalbeza.maprender.config.xml.osm.OsmLayer;
import de.zalbeza.maprender.config.xml.osm.OsmLinePatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmLineSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmMap;
import de.zalbeza.maprender.config.xml.osm.OsmMarkersSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonPatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.config.xml.osm.OsmShieldSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmStyle;
import de.zalbeza.maprender.config.xml.osm.OsmStyleName;
import de.zalbeza.maprender.config.xml.osm.OsmTextSymbolizer;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmMapAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmStyleAccessor;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger, so each loadConfiguration call builds a fresh object graph
 * from the files.
 */
public class ConfigurationLoader
{
  /**
   * the logger
   */
  protected Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Loads the configuration for the renderer from the given file.
   * 
   * @param configurationFileString path of the configuration file
   * @return the RenderConfiguration
   * @throws ConfigurationException when the file is missing or cannot be read
   */
  public RenderConfiguration loadConfiguration(String configurationFileString) throws ConfigurationException
  {
    log.info("loadConfiguration: start loading configuration: " + configurationFileString);
    File configurationFile = new File(configurationFileString);
    // A missing path or a directory fails here before JAXB runs; a path that exists but cannot be
    // parsed fails later inside unmarshallConfiguration.
    if (!configurationFile.exists() || configurationFile.isDirectory())
      throw new ConfigurationException("Configuration file does not exist: " + configurationFile.getAbsolutePath());
    log.info("loadConfiguration: loading configuration from : " + configurationFile.getAbsolutePath());
    RenderConfigurationMaprender maprenderConfiguration = unmarshallConfiguration(configurationFile);
    log.info("loadConfiguration: Config datasources: " + maprenderConfiguration.getDatasources());
    log.info("loadConfiguration: Config datatargets: " + maprenderConfiguration.getDatatargets());
    log.info("loadConfiguration: Config processing: " + maprenderConfiguration.getProcessing());
    log.info("loadConfiguration: Config server    : " + maprenderConfiguration.getServer());
    log.info("loadConfiguration: Config jobs      : " + maprenderConfiguration.getJobs());

    // Without a jobs element all linking passes are skipped and a configuration with no jobs is
    // still returned, with only a warning.
    if (maprenderConfiguration.getJobs() != null)
    {
      // The first job whose OSM file fails aborts the whole load, and maps already read for
      // earlier jobs are dropped along with the exception.
      for (RenderConfigurationJob job : maprenderConfiguration.getJobs().getJobs())
      {
        log.info("loadConfiguration:     -> job=" + job);

        // Must run before the next line, because the job's map is only set inside
        // loadOsmConfiguration.
        loadOsmConfiguration(job);

        OsmMap osmMap = job.getOsmMap();
        log.info("loadConfiguration:         -> osmMap=" + osmMap);

        // These debug loops only log; layers here show just their style names, since styles are
        // linked to layers later.
        log.debug("loadConfiguration: Config:     " + osmMap.getParameters());
        for (OsmFontSet fontSet : osmMap.getFontSets())
          log.debug("loadConfiguration: Config:     " + fontSet);
        for (OsmStyle s : osmMap.getStyles())
        {
          log.debug("loadConfiguration: Config:     " + s);
          OsmStyleAccessor style = s.getAccessor();
          for (OsmRule rule : style.getRules())
            log.debug("loadConfiguration: Config:         " + rule);
        }
        for (OsmLayer l : osmMap.getLayers())
        {
          log.debug("loadConfiguration: Config:     " + l);
          OsmLayerAccessor layer = l.getAccessor();
          for (OsmStyleName sn : layer.getStyleNames())
            log.debug("loadConfiguration: Config:         " + sn);
        }
      }

      /** link the referenced styles into the layers */
      internallyLinkOsmConfigurations(maprenderConfiguration.getJobs());

      /** generate rule filters */
      generateRuleFilters(maprenderConfiguration.getJobs());

      /** we add all the parent references into the internal configuration */
      fillParentReferences(maprenderConfiguration.getJobs());

      /** pre-check for layers that contain elements that may collide */
      preCheckLayersForCollisionElements(maprenderConfiguration.getJobs());
    }
    else
    {
      // The returned configuration then holds a null jobs element, so callers reading jobs must
      // allow for that.
      log.warn("loadConfiguration: no jobs configured. Please check your configuration. No rendering will be performed!");
    }

    // The wrapper starts with an empty font map and no symbols cache.
    RenderConfiguration newConfiguration = new RenderConfiguration(maprenderConfiguration);
    log.info("loadConfiguration: finished loading configuration");
    return newConfiguration;
  }

  /**
   * Precheck layers for collision elements (text, shield or markers
   * symbolizers) and flag the layers containing them.
   * 
   * @param jobs
   */
  private void preCheckLayersForCollisionElements(RenderConfigurationJobs jobs)
  {
    log.info("preCheckLayersForCollisionElements: start prechecking layers");
    // A layer is flagged as soon as any rule of any linked style has at least one text, shield or
    // markers symbolizer. Example: with styles A (line symbolizers only) and B (whose first rule
    // has a text symbolizer), the flag turns true at B's first rule and the remaining rules are
    // skipped.
    for (RenderConfigurationJob job : jobs.getJobs())
    {
      OsmMap osmMap = job.getOsmMap();
      for (OsmLayer layer : osmMap.getLayers())
      {
        boolean hasCollisionElements = false;
        for (OsmStyle style : layer.getStyles())
        {
          // The break inside the rule loop only leaves that loop, so this check is what stops
          // scanning the remaining styles.
          if (hasCollisionElements)
            break;
          for (OsmRule rule : style.getRules())
          {
            if (hasCollisionElements)
              break;
            if (rule.getTextSymbolizers().size() > 0)
            {
              hasCollisionElements = true;
              break;
            }
            if (rule.getShieldSymbolizers().size() > 0)
            {
              hasCollisionElements = true;
              break;
            }
            if (rule.getMarkersSymbolizers().size() > 0)
            {
              hasCollisionElements = true;
              break;
            }
          }
        }
        // Every layer gets an explicit value, so a layer with no linked styles ends up false.
        layer.setHasCollisionElements(hasCollisionElements);
      }
    }
    log.info("preCheckLayersForCollisionElements: finished prechecking layers");
  }

  /**
   * Unmarshall the main configuration file.
   * 
   * @param configurationFile
   * @throws ConfigurationException
   */
  private RenderConfigurationMaprender unmarshallConfiguration(File configurationFile) throws ConfigurationException
  {
    log.info("unmarshallConfiguration: " + configurationFile);
    try
    {
      // A new context is built on every call. Any exception, including a root element that fails
      // this cast, is logged with its stack trace. It is then rethrown as ConfigurationException
      // carrying the file's path and the message text.
      JAXBContext jaxbContext = JAXBContext.newInstance(RenderConfigurationMaprender.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      // The root element of the file must bind to RenderConfigurationMaprender.
      RenderConfigurationMaprender renderConfigurationMaprender = (RenderConfigurationMaprender) jaxbUnmarshaller.unmarshal(configurationFile);
      log.info("unmarshallConfiguration: successfully unmashalled config: " + renderConfigurationMaprender);
      return renderConfigurationMaprender;
    }
    catch (Exception e)
    {
      log.error("unmarshallConfiguration: could not unmarshal configuration", e);
      throw new ConfigurationException("Could not read the content of the configuration file " + configurationFile.getAbsolutePath() + ": " + e.getMessage());
    }
  }

  /**
   * internally link the configs: each layer gets the styles it references by name
   */
  private void internallyLinkOsmConfigurations(RenderConfigurationJobs jobs)
  {
    log.debug("internallyLinkOsmConfigurations: start linking");
    for (RenderConfigurationJob job : jobs.getJobs())
    {
      // The accessor supplies findStyle, which resolves a style name within this job's map only.
      OsmMapAccessor osmMap = job.getOsmMap().getAccessor();

      /** link styles into layer */
      for (OsmLayer l : osmMap.getLayers())
      {
        // A fresh list per layer replaces whatever styles the layer held, so running this pass
        // again rebuilds the links rather than appending to them.
        ArrayList<OsmStyle> referencedStyles = new ArrayList<OsmStyle>();
        for (OsmStyleName sn : l.getStyleNames())
        {
          // Linked styles follow the order of the layer's style names. A name that matches no
          // style is skipped with a warning, so a layer can end up with fewer styles or none, and
          // a repeated name adds the same style twice.
          Optional<OsmStyle> style = osmMap.findStyle(sn.getValue());
          if (style.isPresent())
            referencedStyles.add(style.get());
          else
            log.warn("internallyLinkOsmConfigurations: possible inconsistency detected. Layer " + l.getName()
                + " points to a nonexisting style " + sn.getValue());
        }
        l.setStyles(referencedStyles);
        log.debug("internallyLinkOsmConfigurations: added styles to layer " + l.getName() + ": " + referencedStyles);
      }

    }
    log.debug("internallyLinkOsmConfigurations: finished linking");
  }

  /**
   * generate and link the actual filters
   */
  private void generateRuleFilters(RenderConfigurationJobs jobs)
  {
    log.info("generateRuleFilters: start generating rule filters");
    // Counts filter builds, not distinct rules: a style shared by two layers has its rules built
    // twice, and the second filter replaces the first.
    int ruleFilterCounter = 0;
    for (RenderConfigurationJob job : jobs.getJobs())
    {
      OsmMap osmMap = job.getOsmMap();

      for (OsmLayer osmLayer : osmMap.getLayers())
      {
        for (OsmStyle osmStyle : osmLayer.getStyles())
        {
          for (OsmRule osmRule : osmStyle.getRules())
          {
            // The filter takes its mode from the owning style and its content from the rule, and
            // is built before being attached, so the rule never holds an unbuilt filter.
            OsmRuleFilter ruleFilter = new OsmRuleFilter(osmStyle.getFilterMode(), osmRule);
            ruleFilter.buildFilter();
            osmRule.setRuleFilter(ruleFilter);
            ruleFilterCounter++;
          }
        }
      }

    }
    log.info("generateRuleFilters: finished generating rule filters: #" + ruleFilterCounter);
  }

  /**
   * load the OSM configuration from this job's configuration entry<br>
   * wire in the OSM configuration into the job entry of the RenderConfiguration<br>
   * 
   * @param job
   * @throws ConfigurationException
   */
  private void loadOsmConfiguration(RenderConfigurationJob job) throws ConfigurationException
  {
    // The job's configuration value is the path to its OSM map file.
    OsmMap osmMap = unmarshallOsmConfiguration(job.getConfiguration());
    // The link goes both ways: the map knows its job and the job holds its map.
    osmMap.setJob(job);
    job.setOsmMap(osmMap);
  }

  /**
   * Unmarshall the OSM Map Configuration for a config
   * 
   * @param configurationFileString
   * @throws ConfigurationException
   */
  private OsmMap unmarshallOsmConfiguration(String configurationFileString) throws ConfigurationException
  {
    log.info("unmarshallOsmConfiguration: start loading configuration: " + configurationFileString);
    File configurationFile = new File(configurationFileString);
    // This message reports the path as given, unlike the main file's message, which reports the
    // absolute path.
    if (!configurationFile.exists() || configurationFile.isDirectory())
      throw new ConfigurationException("OSM Configuration file does not exist: " + configurationFileString);

    log.info("unmarshallOsmConfiguration: loading configuration from : " + configurationFile.getAbsolutePath());
    try
    {
      // A new JAXB context is built for each OSM file; failures are logged and rethrown as
      // ConfigurationException naming the path as given.
      JAXBContext jaxbContext = JAXBContext.newInstance(OsmMap.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      OsmMap osmMap = (OsmMap) jaxbUnmarshaller.unmarshal(configurationFile);
      log.debug("unmarshallOsmConfiguration: successfully unmashalled config: " + osmMap);
      return osmMap;
    }
    catch (Exception e)
    {
      log.error("unmarshallOsmConfiguration: could not unmarshal configuration", e);
      throw new ConfigurationException("Could not read the content of the OSM configuration file " + configurationFileString + ": " + e.getMessage());
    }
  }

  /**
   * We manually fill the parent references of styles, rules and symbolizers.
   */
  private void fillParentReferences(RenderConfigurationJobs jobs)
  {
    log.info("fillParentReferences: start linking of parent references");
    // Walks the map's full style list, so styles referenced by no layer still get parents,
    // although the filter pass gave their rules no filters.
    for (RenderConfigurationJob job : jobs.getJobs())
    {
      OsmMap osmMap = job.getOsmMap();
      for (OsmStyle style : osmMap.getStyles())
      {
        style.setParent(osmMap);
        for (OsmRule r : style.getRules())
        {
          r.setParent(style);
          // The accessor exposes the symbolizer lists, but each symbolizer's parent is set to the
          // rule object itself, not the accessor.
          OsmRuleAccessor rule = r.getAccessor();
          for (OsmPolygonPatternSymbolizer symbolizer : rule.getPolygonPatternSymbolizers())
            symbolizer.setParent(r);
          for (OsmPolygonSymbolizer symbolizer : rule.getPolygonSymbolizers())
            symbolizer.setParent(r);
          for (OsmLineSymbolizer symbolizer : rule.getLineSymbolizers())
            symbolizer.setParent(r);
          for (OsmMarkersSymbolizer symbolizer : rule.getMarkersSymbolizers())
            symbolizer.setParent(r);
          for (OsmShieldSymbolizer symbolizer : rule.getShieldSymbolizers())
            symbolizer.setParent(r);
          for (OsmTextSymbolizer symbolizer : rule.getTextSymbolizers())
            symbolizer.setParent(r);
          for (OsmLinePatternSymbolizer symbolizer : rule.getLinePatternSymbolizers())
            symbolizer.setParent(r);
        }
      }
    }
    log.info("fillParentReferences: finished linking of parent references");
  }
}
