/*
 * Redirects bare simulation entry URLs to the UI page of the simulation's model family. A path of
 * /join/<userHash> or /admin/<adminHash> whose hash is in the registry gets a redirect to the same
 * path with the family's user or admin UI page appended, and the query string is kept. Every other
 * request passes through unchanged.
 */
package ai.bradalix.crisis.game_engine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class StaticResourceRedirectInterceptor extends HandlerInterceptorAdapter {

	@Autowired private SimulationRegistry simulationRegistry;
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		String pathInfo = request.getPathInfo();
		if (pathInfo == null) return true;
		// For example, "/join/ab12" splits to ["", "join", "ab12"], which has length 3. A trailing
		// slash adds no element because split drops trailing empty strings, but any deeper path
		// gives more chunks and is left alone.
		String[] pathChunks = pathInfo.split("/");
		
		String queryString = request.getQueryString();
		if (queryString!=null) {queryString="?" + queryString;}
		else queryString="";
		
		if (pathChunks.length == 3) {
			if (pathChunks[1].equals("join")) {
				SimulationInfo simulation = simulationRegistry.getSimulationByUserHash(pathChunks[2]);
				if (simulation != null) {
					response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/join/" + pathChunks[2] + "/" + simulation.modelFamily.getUi() + queryString));
					// Returning false ends handling here because the redirect is already the
					// response.
					return false;
				}
			}
			if (pathChunks[1].equals("admin")) {
				SimulationInfo simulation = simulationRegistry.getSimulationByAdminHash(pathChunks[2]);
				if (simulation != null) {
					response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/admin/" + pathChunks[2] + "/" + simulation.modelFamily.getAdminUi() + queryString));
					return false;
				}
			}
		}
		return true;
	}
}
