// Example host: a stand-in for Confluence that does the host's part for this plug-in and no more.
// It serves the plug-in on loopback with embedded Tomcat, reads atlassian-plugin.xml, builds every
// servlet, action and macro from the host's components, and keeps the site in memory. Its sign-in
// (HTTP Basic, no password check), its permissions and its licence manager are stand-ins too.
package host;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExampleHost {
  private static final Pattern MACRO = Pattern.compile(
      "<ac:(structured-|)macro(?<attributes>[^>]*ac:name=[\"'](?<name>graphity|ydiagram)[\"'][^>]*)>(?<body>.*?)</ac:\\1macro>",
      Pattern.DOTALL);
  private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=[\"']([^\"']*)[\"']>([^<]*)</ac:parameter>");
  private static final Pattern MACRO_ID = Pattern.compile("ac:macro-id=[\"']([^\"']*)[\"']");

  private final Path site;
  private final int port;
  private final PluginLicenseManager licenseManager;
  private final List<Object> components = new ArrayList<>();
  private final Map<String, Servlet> servlets = new HashMap<>();
  private final Map<String, Macro> macros = new HashMap<>();
  private final Map<String, Class<?>> actions = new HashMap<>();
  private final Map<String, Map<String, String>> views = new HashMap<>();
  private final Map<String, String> downloads = new HashMap<>();
  private String pluginKey;
  private Tomcat tomcat;

  public ExampleHost(Path site, int port, PluginLicenseManager licenseManager) {
    this.site = site;
    this.port = port;
    this.licenseManager = licenseManager;
  }

  public static void main(String[] args) throws Exception {
    ExampleHost host = new ExampleHost(Paths.get(args[0]), Integer.parseInt(args[1]), new PluginLicenseManager());
    host.start();
    System.out.println("Serving " + host.getBaseUrl());
    host.tomcat.getServer().await();
  }

  public void start() throws Exception {
    tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("graphity-host").toString());
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    Context context = tomcat.addContext("", null);
    Tomcat.addServlet(context, "host", new HostServlet());
    context.addServletMappingDecoded("/", "host");
    tomcat.start();

    UserAccessor userAccessor = new UserAccessor();
    PageManager pageManager = new PageManager();
    components.addAll(Arrays.asList(userAccessor, pageManager, new AttachmentManager(), new LabelManager(),
        new SearchManager(pageManager), new PermissionManager(userAccessor), new BandanaManager(), new LocaleManager(),
        new AccessModeService(), new GlobalSettingsManager(getBaseUrl()), new CacheManager(), new TransactionTemplate(),
        licenseManager));
    ComponentLocator.setRegistry(this::component);
    loadDescriptor();
    loadSite();
  }

  public void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  public String getBaseUrl() {
    return "http://localhost:" + tomcat.getConnector().getLocalPort();
  }

  /** The host component of that type. */
  public <T> T component(Class<T> type) {
    for (Object component : components) {
      if (type.isInstance(component)) {
        return type.cast(component);
      }
    }
    return null;
  }

  private Object build(String className) throws Exception {
    Constructor<?> constructor = Class.forName(className).getConstructors()[0];
    Object[] args = new Object[constructor.getParameterCount()];
    for (int i = 0; i < args.length; i++) {
      args[i] = component(constructor.getParameterTypes()[i]);
    }
    return constructor.newInstance(args);
  }

  private void loadDescriptor() throws Exception {
    Document descriptor;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
      descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    pluginKey = descriptor.getDocumentElement().getAttribute("key");
    components.add(new PluginAccessor(new Plugin(pluginKey)));
    for (Element resource : elements(descriptor.getDocumentElement(), "resource")) {
      if (resource.getParentNode() != descriptor.getDocumentElement()) {
        continue;
      }
      if ("i18n".equals(resource.getAttribute("type"))) {
        I18NBean.setResource(resource.getAttribute("location"));
      } else if ("download".equals(resource.getAttribute("type"))) {
        downloads.put(resource.getAttribute("name"), resource.getAttribute("location"));
      }
    }
    for (Element macro : elements(descriptor.getDocumentElement(), "xhtml-macro")) {
      macros.put(macro.getAttribute("name"), (Macro) build(macro.getAttribute("class")));
    }
    for (Element servlet : elements(descriptor.getDocumentElement(), "servlet")) {
      String url = elements(servlet, "url-pattern").get(0).getTextContent().trim();
      servlets.put("/plugins/servlet" + url, (Servlet) build(servlet.getAttribute("class")));
    }
    for (Element xworkPackage : elements(descriptor.getDocumentElement(), "package")) {
      for (Element action : elements(xworkPackage, "action")) {
        String path = xworkPackage.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action";
        actions.put(path, Class.forName(action.getAttribute("class")));
        Map<String, String> results = new HashMap<>();
        for (Element result : elements(action, "result")) {
          results.put(result.getAttribute("name"), result.getTextContent().trim());
        }
        views.put(path, results);
      }
    }
  }

  private static List<Element> elements(Element parent, String name) {
    NodeList nodes = parent.getElementsByTagName(name);
    List<Element> elements = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      elements.add((Element) nodes.item(i));
    }
    return elements;
  }

  /** users.properties: name=Full Name|email|group,group; pages.properties: id=title, with pages/ID.xml and pages/ID/. */
  private void loadSite() throws IOException {
    for (Map.Entry<String, String> user : properties("users.properties").entrySet()) {
      String[] fields = user.getValue().split("\\|", -1);
      List<String> groups = fields.length > 2 && !fields[2].isEmpty() ? Arrays.asList(fields[2].split(",")) : List.of();
      component(UserAccessor.class).addUser(new ConfluenceUser(user.getKey(), fields[0], fields.length > 1 ? fields[1] : ""), groups);
    }
    for (Map.Entry<String, String> entry : properties("pages.properties").entrySet()) {
      Page page = new Page();
      page.setId(Long.parseLong(entry.getKey()));
      page.setTitle(entry.getValue());
      Path body = site.resolve("pages").resolve(entry.getKey() + ".xml");
      if (Files.exists(body)) {
        page.setBodyAsString(Files.readString(body));
      }
      component(PageManager.class).addPage(page);
      File[] files = site.resolve("pages").resolve(entry.getKey()).toFile().listFiles();
      for (File file : files == null ? new File[0] : files) {
        Attachment attachment = new Attachment();
        page.addAttachment(attachment);
        attachment.setFileName(file.getName());
        attachment.setMediaType(contentType(file.getName()));
        attachment.setFileSize(file.length());
        try (InputStream in = Files.newInputStream(file.toPath())) {
          component(AttachmentManager.class).saveAttachment(attachment, null, in);
        }
      }
    }
  }

  private Map<String, String> properties(String name) throws IOException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(site.resolve(name), StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    Map<String, String> map = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> map.put(key, properties.getProperty(key)));
    return map;
  }

  /** Every request: the sign-in, then the plug-in's servlets and actions, the page view and the downloads. */
  private class HostServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      req.setCharacterEncoding("UTF-8");
      ConfluenceUser user = signIn(req);
      AuthenticatedUserThreadLocal.set(user);
      ServletContextThreadLocal.set(req, resp);
      try {
        String path = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
        if (path.startsWith("/admin/") && !component(PermissionManager.class).isConfluenceAdministrator(user)) {
          if (user == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
          }
          resp.sendError(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
        } else if (servlets.containsKey(path)) {
          servlets.get(path).service(req, resp);
        } else if (actions.containsKey(path)) {
          runAction(path, req, resp);
        } else if ("/pages/viewpage.action".equals(path)) {
          viewPage(req, resp);
        } else if (path.startsWith("/download/attachments/")) {
          downloadAttachment(path.substring("/download/attachments/".length()), resp);
        } else if (path.startsWith("/download/resources/" + pluginKey + "/")) {
          downloadResource(path.substring(("/download/resources/" + pluginKey + "/").length()), resp);
        } else {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
      } catch (Exception e) {
        throw new IOException(e);
      } finally {
        AuthenticatedUserThreadLocal.set(null);
        ServletContextThreadLocal.set(null, null);
      }
    }
  }

  private ConfluenceUser signIn(HttpServletRequest req) {
    String authorization = req.getHeader("Authorization");
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    // The part after the colon is never read, and a name that matches no user yields null, so the
    // request simply runs anonymous; Confluence instead answers bad Basic credentials with 401.
    String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    return component(UserAccessor.class).getUserByName(credentials.split(":", 2)[0]);
  }

  private void runAction(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
    Object action = build(actions.get(path).getName());
    ConfluenceActionSupport support = (ConfluenceActionSupport) action;
    support.setPermissionManager(component(PermissionManager.class));
    support.setUserAccessor(component(UserAccessor.class));
    support.setAccessModeService(component(AccessModeService.class));
    // Only public setters taking a single String get request parameters, looked up by the setter
    // name with its first letter lowered (setPageTitle reads pageTitle); Confluence's WebWork also
    // converts values to other types, so a setter taking a long or boolean receives nothing here.
    for (Method method : action.getClass().getMethods()) {
      if (method.getName().startsWith("set") && method.getName().length() > 3
          && Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class})) {
        String name = method.getName().substring(3);
        String value = req.getParameter(Character.toLowerCase(name.charAt(0)) + name.substring(1));
        if (value != null) {
          method.invoke(action, value);
        }
      }
    }
    if (action instanceof PageAware && req.getParameter("pageId") != null) {
      ((PageAware) action).setPage(component(PageManager.class).getPage(Long.parseLong(req.getParameter("pageId"))));
    }
    // execute() runs directly, with none of the interceptors Confluence wraps around actions, such
    // as the XSRF token check or validation.
    String result = support.execute();
    if (resp.isCommitted()) {
      return;
    }
    Map<String, Object> context = MacroUtils.defaultVelocityContext();
    context.put("action", action);
    resp.setContentType("text/html;charset=UTF-8");
    resp.getWriter().write(VelocityUtils.getRenderedTemplate(views.get(path).get(result), context));
  }

  private void viewPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Page page = component(PageManager.class).getPage(Long.parseLong(req.getParameter("pageId")));
    if (page == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    String outputType = req.getParameter("outputType") != null ? req.getParameter("outputType") : "display";
    String deviceType = req.getParameter("outputDeviceType") != null ? req.getParameter("outputDeviceType") : "desktop";
    PageContext pageContext = new PageContext(page, req.getContextPath());
    // Only graphity and ydiagram macros are replaced; all other storage-format markup, including
    // other macros and ac: tags, goes into the page as it stands, where Confluence converts the
    // whole body to HTML.
    Matcher matcher = MACRO.matcher(page.getBodyAsString());
    StringBuffer body = new StringBuffer();
    while (matcher.find()) {
      Map<String, String> parameters = new HashMap<>();
      Matcher parameter = PARAMETER.matcher(matcher.group("body"));
      while (parameter.find()) {
        parameters.put(parameter.group(1), StringEscapeUtils.unescapeHtml(parameter.group(2)));
      }
      Matcher macroId = MACRO_ID.matcher(matcher.group("attributes"));
      MacroDefinition definition = new MacroDefinition(macroId.find() ? new MacroId(macroId.group(1)) : null);
      String html;
      try {
        html = macros.get(matcher.group("name")).execute(parameters, null,
            new ConversionContext(pageContext, outputType, deviceType, Map.of("macroDefinition", definition)));
      } catch (MacroExecutionException e) {
        // A failing macro leaves just its escaped message at its place in the page, not the error
        // box Confluence draws.
        html = StringEscapeUtils.escapeHtml(e.getMessage());
      }
      matcher.appendReplacement(body, Matcher.quoteReplacement(html));
    }
    matcher.appendTail(body);
    String title = StringEscapeUtils.escapeHtml(page.getDisplayTitle());
    resp.setContentType("text/html;charset=UTF-8");
    resp.getWriter().write("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n" + body + "\n</body></html>");
  }

  private void downloadAttachment(String path, HttpServletResponse resp) throws IOException {
    String[] parts = path.split("/", 2);
    Page page = component(PageManager.class).getPage(Long.parseLong(parts[0]));
    AttachmentManager attachmentManager = component(AttachmentManager.class);
    Attachment attachment = page == null || parts.length < 2 ? null : attachmentManager.getAttachment(page, parts[1]);
    if (attachment == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    resp.setContentType(attachment.getMediaType());
    try (InputStream in = attachmentManager.getAttachmentData(attachment)) {
      in.transferTo(resp.getOutputStream());
    }
  }

  private void downloadResource(String path, HttpServletResponse resp) throws IOException {
    for (Map.Entry<String, String> download : downloads.entrySet()) {
      InputStream in = path.startsWith(download.getKey()) ? getClass().getClassLoader()
          .getResourceAsStream(download.getValue() + path.substring(download.getKey().length())) : null;
      if (in != null) {
        resp.setContentType(contentType(path));
        try (in) {
          in.transferTo(resp.getOutputStream());
        }
        return;
      }
    }
    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
  }

  private static String contentType(String name) {
    String type = URLConnection.guessContentTypeFromName(name);
    return type != null ? type : name.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
  }
}
