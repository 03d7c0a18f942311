package de.zalbeza.maprender.server;

import de.zalbeza.maprender.request.RenderManager;
import de.zalbeza.maprender.request.RenderRequestAllJobsProgress;
import de.zalbeza.maprender.request.RenderRequestJobProgress;
import de.zalbeza.maprender.request.RenderRequestZoomLevelProgress;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers with the render progress as plain text: one line per job, one indented line per zoom
 * level of the job, and a last line telling whether all jobs are done.
 */
public class StatusServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected Logger log = LoggerFactory.getLogger(getClass());

	public StatusServlet() {
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		log.debug("doGet: " + request.getQueryString());

		RenderRequestAllJobsProgress progressMonitor = RenderManager.getSingleton().getProgressMonitor();
		// The render thread adds jobs without a lock, so work on a copy; toArray does not fail
		// on concurrent adds the way an iterator does. A job's zoom levels are complete before the
		// job is added.
		ArrayList<RenderRequestJobProgress> jobs = new ArrayList<RenderRequestJobProgress>(progressMonitor.getJobs());

		response.setContentType("text/plain");
		response.setStatus(HttpServletResponse.SC_OK);
		response.setCharacterEncoding("utf-8");

		PrintWriter writer = response.getWriter();
		// Same rule as RenderRequestAllJobsProgress.isAllDone, applied to the copy.
		boolean allDone = true;
		for (int i = 0; i < jobs.size(); i++) {
			RenderRequestJobProgress job = jobs.get(i);
			// skipped jobs are held as null entries to keep the job indices aligned
			if (job == null) {
				writer.println("job " + i + ": skipped=true");
				continue;
			}
			allDone &= job.isSkipJob() || job.isDone();
			writer.println("job " + i + ": name=" + job.getJobName() + ", skipped=" + job.isSkipJob() + ", tilesCount="
					+ job.getTilesCount() + ", tilesDone=" + job.getTilesDone() + ", tilesFailed=" + job.getTilesFailed()
					+ ", tilesDoneAtStart=" + job.getTilesDoneAtStart() + ", done=" + job.isDone());
			for (RenderRequestZoomLevelProgress zoomLevel : job.getZoomLevelProgresses()) {
				writer.println("\tzoom " + zoomLevel.getZoom() + ": tilesCount=" + zoomLevel.getTilesCount()
						+ ", tilesDone=" + zoomLevel.getTilesDone() + ", tilesFailed=" + zoomLevel.getTilesFailed()
						+ ", tilesDoneAtStart=" + zoomLevel.getTilesDoneAtStart() + ", done=" + zoomLevel.isDone());
			}
		}
		writer.println("allDone=" + allDone);
	}

}
