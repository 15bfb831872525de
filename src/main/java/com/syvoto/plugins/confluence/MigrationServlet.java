/*
 * Migrates diagrams of graphity and ydiagram macros on Confluence pages into ID-named JSON and
 * GraphML attachments with renamed macro parameters, and reverts that migration, on POST requests
 * from administrators. doPost checks the license and admin rights, takes the single processing
 * flag and runs migratePages or revertMigration inside a transaction. Requests in mode update, and
 * any request that arrives while a run holds the flag, get only a progress percentage.
 * migratePages finds pages by macro usage, has collectMacrosInPage parse each macro into a
 * MacroDescriptor, turns each diagram's zip or PNG attachment versions into new attachments, then
 * rewrites the page body. Counters and the error list are instance fields shared between the
 * running request and polling ones, and every answer is hand-built JSON written by sendResponse.
 * Pages get a label and new attachments get labels, and revertMigration uses these to find what to
 * undo.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.confluence.content.render.xhtml.editor.macro.DefaultMacroIdSupplier;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.syvoto.plugins.confluence.helper.AttachmentHelper;
import com.syvoto.plugins.confluence.helper.LicenseHelper;
import com.syvoto.plugins.confluence.helper.PageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One servlet instance serves all requests, so the counters, error list and baseUrl below are
 * shared between the request running a job and the ones polling its progress.
 */
public class MigrationServlet extends HttpServlet {

    /**
     * Values of the mode request parameter; update only reads progress and never starts a job.
     */
    private static final String MODE_MIGRATE = "migrate";
    private static final String MODE_REVERT = "revert";
    private static final String MODE_UPDATE = "update";
    /**
     * Entry names looked up inside a diagram zip attachment through AttachmentHelper.getEntry.
     */
    private static final String ENTRY_DIAGRAM_SVG = "diagram.svg";
    private static final String ENTRY_DIAGRAM_GRAPHML = "diagram.graphml";
    private static final String ENTRY_CUSTOM_DATA_JSON = "CustomData.json";
    private static final String ENTRY_PALETTES_JSON = "Palettes.json";
    private static final String ENTRY_META_INF_MACRO_PROPERTIES = "META-INF/macro.properties";
    private static final String ENTRY_META_INF_VERSION_PROPERTIES = "META-INF/version.properties";
    /**
     * Dependencies
     */
    private final SearchManager searchManager;
    private SettingsManager settingsManager;
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final LabelManager labelManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final PermissionManager permissionManager;
    /**
     * HTML snippets, one per failed page, cleared when a job starts and sent only with the final
     * success answer, never with progress answers.
     */
    private final List<String> errors = new ArrayList<>();

    // Tracking progress
    private final TransactionTemplate transactionTemplate;
    /**
     * Keeps two jobs from running at once: compareAndSet in doPost takes it and the finally block
     * there releases it.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Counters are doubles so that processedPagesCount / pageCount gives a fraction for the
     * percentage instead of integer division.
     */
    private double pageCount;
    private double processedPagesCount;
    private double processedMacrosCount;
    /**
     * Both jobs add one here per page, whether the page succeeded or failed, while
     * processedMacrosCount grows once per macro whose attachments were migrated.
     */
    private double allMacrosCount;
    static final String INSUFFICIENT_PERMISSIONS_FOR_MIGRATION = "You must be a Confluence Administrator to perform or revert a migration";

    // Logging
    private static final Logger log = LoggerFactory.getLogger(MigrationServlet.class);
    /**
     * Read from the global settings on each POST and used only to build page links in error
     * messages.
     */
    private String baseUrl;

    public MigrationServlet(
            @ComponentImport SearchManager searchManager,
            @ComponentImport SettingsManager settingsManager,
            @ComponentImport PageManager pageManager,
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport LabelManager labelManager,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport TransactionTemplate transactionTemplate) {
        this.searchManager = searchManager;
        this.settingsManager = settingsManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.labelManager = labelManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.permissionManager = permissionManager;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * The checks run in a fixed order: license, then admin rights, then the processing flag, so
     * rejected callers never see progress and never take the flag. A request that takes the flag
     * resets the shared counters and errors, runs the chosen job synchronously and answers with
     * the final counts. Requests that lose the race return before the try block, so they never
     * release a flag held by another request.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A new helper is built for each request, so the license is checked again on every call,
        // progress polls included.
        LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
        if (!licenseHelper.isValidLicense()) {
            sendError(resp, "License Error: " + licenseHelper.getErrorString());
            return;
        }

        // Get Instance Specific URL
        baseUrl = settingsManager.getGlobalSettings().getBaseUrl();


        // Check permissions
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            sendError(resp, INSUFFICIENT_PERMISSIONS_FOR_MIGRATION);
            return;
        }

        // Check if already in progress, or only asked for the progress; otherwise take the flag
        if (MODE_UPDATE.equals(req.getParameter("mode")) || !processing.compareAndSet(false, true)) {
            sendUpdate(resp);
            return;
        }

        try {

            String mode = req.getParameter("mode");
            // Reset counters for (new) migration/revert
            pageCount = 0;
            processedPagesCount = 0;
            allMacrosCount = 0;
            processedMacrosCount = 0;
            errors.clear();

            // Each job runs in its own transaction template call. Per-page exceptions are caught
            // inside the job, so only failures outside those per-page blocks reach the catch below
            // and become the error cause.
            if (MODE_MIGRATE.equals(mode)) {
                transactionTemplate.execute(() -> {
                    migratePages();
                    return null;
                });
            } else if (MODE_REVERT.equals(mode)) {
                transactionTemplate.execute(() -> {
                    revertMigration();
                    return null;
                });
            }
            // Any other mode, including a missing one, still reaches sendSuccess with the freshly
            // reset counters; mode update was answered above.
            sendSuccess(resp);
        } catch (Exception e) {
            sendError(resp, e.getMessage());
        } finally {
            processing.set(false);
        }
    }

    /**
     * Covers every page that uses either macro. It clears the migrated label, gathers the pages,
     * and for each page migrates every diagram's attachments before rewriting that page's macros.
     * A failure anywhere in one page is recorded as an error and the loop moves on, so attachments
     * already saved for that page stay in place.
     */
    void migratePages() {
        // Remove previous migration result
        Label pageLabel = labelManager.getLabel("page-graphity-migrated-to-cloud");
        // Deletes the label found under this name before the run; each page handled below gets it
        // added again.
        if (pageLabel != null) {
            labelManager.deleteLabel(pageLabel);
        }

        // Find everything with a graphity macro and run the migration
        Set<Page> pages = new HashSet<>();
        // Both searches fill one set, so a page using both macros is migrated only once.
        try {
            PageUtils.findPages(searchManager, new MacroUsageQuery("graphity"), new CreatedSort(SearchSort.Order.ASCENDING), pages);
            PageUtils.findPages(searchManager, new MacroUsageQuery("ydiagram"), new CreatedSort(SearchSort.Order.ASCENDING), pages);
        } catch (InvalidSearchException e) {
            // An invalid search is only logged, and the run goes on with whatever pages were
            // already collected.
            log.error("Invalid search for macro", e);
        }

        List<MacroDescriptor> macros = new ArrayList<>();
        // Set before the loop so that progress polls divide by the total page count.
        pageCount = pages.size();
        for (Page page : pages) {
            log.info("Migrating page " + page.getId());

            // One list is reused across pages and emptied first, so descriptors from the previous
            // page never carry over.
            macros.clear();
            try {
                collectMacrosInPage(macros, page);

                for (MacroDescriptor macro : macros) {
                    // Earlier migrated JSON and GraphML attachments are removed first, so a rerun
                    // rebuilds their version history instead of appending more versions to it.
                    removeAttachment(macro.diagramId, macro.diagramName, page);
                    migrateAttachment(macro, page);
                    ++processedMacrosCount;
                }
                // Must come after the attachment loop, because migrateAttachment sets each
                // descriptor's version and addParameter writes it into the graphityVersion
                // parameter.
                addMissingIdsAndParameters(macros, page);
            } catch (Exception e) {
                long id = page.getId();
                // Errors hold HTML links to the page, which the client shows as-is, so the message
                // is HTML-escaped; sendSuccess later escapes them for the JSON strings.
                errors.add("<a href='" + baseUrl + "/pages/viewpage.action?pageId=" + id + "'>Page " + id + "</a>: " + StringEscapeUtils.escapeHtml(e.getMessage()));
            } finally {
                ++allMacrosCount;
            }

            // Added outside the try, so failed pages are labelled too and revertMigration will
            // visit them.
            labelManager.addLabel(page, new Label("page-graphity-migrated-to-cloud"));
            ++processedPagesCount;
        }
    }

    /**
     * Scans the storage-format body with regular expressions. It first takes every graphity macro,
     * which must carry a diagramId parameter, then every ydiagram macro, which must carry a name
     * parameter. Each match becomes a descriptor holding the whole macro text, which is later the
     * exact string replaced in the page. Each diagram ID is kept at most once per page.
     */
    private void collectMacrosInPage(List<MacroDescriptor> macros, Page page) {
        String pageContent = page.getBodyAsString();

        // Remember already used IDs
        Set<String> diagramIds = new HashSet<>();

        // Add graphity macros to migrate
        Pattern pattern = Pattern.compile(
                "(?xs) # we need DOTALL (?s) since the macro may be on multiple lines\n" +
                "<ac:(structured-|)macro # allow both <ac:macro and <ac:structured-macro\n" +
                "[^>]+ac:name=[\"']graphity[\"']\n" +
                ".*? # skip forward to parameter with name='name'\n" +
                "<ac:parameter[^>]ac:name=[\"']diagramId[\"']>\n" +
                "(?<diagramId>[^<]*) # capture the diagram name to compare against the one to delete\n" +
                ".*? # capture the rest lazily\n" +
                "</ac:\\1macro> # matching end tag", Pattern.DOTALL | Pattern.COMMENTS);
        // The pattern is compiled with COMMENTS, so whitespace in it is ignored and each # starts
        // a comment that runs to the next newline; that is why every fragment ends in a newline.
        // [^>] stands for the single character between ac:parameter and ac:name. Group 1 is
        // structured- or empty, so the back-reference requires the matching end tag.
        Matcher matcher = pattern.matcher(pageContent);
        while (matcher.find()) {
            // Parameter values are HTML-escaped in storage format, so the ID is unescaped before
            // use, while macroSource keeps the raw text.
            String diagramId = StringEscapeUtils.unescapeHtml(matcher.group("diagramId"));
            // The name parameter is searched only within this macro's own text; without one, the
            // diagram name stays empty.
            Pattern diagramNamePattern = Pattern.compile("<ac:parameter[^>]ac:name=[\"']name[\"']>(?<diagramName>[^<]*)");
            Matcher diagramNameMatcher = diagramNamePattern.matcher(matcher.group());
            String diagramName = "";
            if(diagramNameMatcher.find()) {
                diagramName = StringEscapeUtils.unescapeHtml(diagramNameMatcher.group("diagramName"));
            }
            // Set.add returns false for an ID already seen on this page, so a repeated graphity
            // diagram is skipped.
            if (diagramIds.add(diagramId)) {
                macros.add(new MacroDescriptor(diagramId, diagramName, matcher.group(), !hasMacroId(matcher.group()), false));
            }
        }

        // Add ydiagram macros to migrate
        pattern = Pattern.compile(
                "(?xs) # we need DOTALL (?s) since the macro may be on multiple lines\n" +
                "<ac:(structured-|)macro # allow both <ac:macro and <ac:structured-macro\n" +
                "[^>]+ac:name=[\"']ydiagram[\"']\n" +
                ".*? # skip forward to parameter with name='name'\n" +
                "<ac:parameter[^>]ac:name=[\"']name[\"']>\n" +
                "(?<diagramName>[^<]*) # capture the diagram name to compare against the one to delete\n" +
                ".*? # capture the rest lazily\n" +
                "</ac:\\1macro> # matching end tag", Pattern.DOTALL | Pattern.COMMENTS);
        matcher = pattern.matcher(pageContent);
        while (matcher.find()) {
            String diagramName = StringEscapeUtils.unescapeHtml(matcher.group("diagramName"));
            // The ID is taken as written, without HTML unescaping. A ydiagram macro without a
            // diagramId parameter gets a newly generated ID and is flagged, so migrateAttachment
            // first copies its name-based zip under that ID.
            String diagramId = getDiagramId(matcher.group());
            boolean addDiagramId = false;

            if (diagramId == null) {
                diagramId = SaveDiagramServlet.generateDiagramId();
                addDiagramId = true;
            }
            // Graphity macros are collected first, so when a ydiagram macro shares an ID with one,
            // the graphity macro is kept.
            if (diagramIds.add(diagramId)) {
                macros.add(new MacroDescriptor(diagramId, diagramName, matcher.group(), !hasMacroId(matcher.group()), addDiagramId));
            }
        }
    }

    /**
     * True when the macro text contains a double-quoted ac:macro-id attribute anywhere in it.
     */
    private boolean hasMacroId(String macroSource) {
        Pattern pattern = Pattern.compile("(?xs)ac:macro-id=\"[^\"]*\"");
        Matcher matcher = pattern.matcher(macroSource);
        return matcher.find();
    }

    /**
     * Rewrites the page body once for all descriptors. Each macro's text gets a macro ID if
     * needed, plus one cloud-named parameter for every entry in server2cloud, and the page is
     * saved only if the body changed. The replacement works only while each descriptor's
     * macroSource still occurs verbatim in the body.
     */
    private void addMissingIdsAndParameters(List<MacroDescriptor> macros, Page page) {
        String pageContent = page.getBodyAsString();
        String newPageContent = pageContent;
        for (MacroDescriptor macro : macros) {
            // Make sure macro has an ID envelope to store new attributes
            String newMacroSource = macro.macroSource;
            if (macro.addMacroId) {
                newMacroSource = addMacroId(newMacroSource);
            }

            // Map between parameter names from old/new graphity versions
            HashMap<String, String> server2cloud = new HashMap<>();
            // Keys are the parameter names read from the existing macro and values are the names
            // written; addParameter supplies defaults for keys the macro lacks.
            server2cloud.put("diagramId", "graphityMacroId");
            server2cloud.put("name", "graphityMacroName");
            server2cloud.put("displayName", "graphityDisplayName");
            server2cloud.put("version", "graphityVersion");
            server2cloud.put("toolbar", "graphityShowToolbar");
            server2cloud.put("tooltips", "graphityDisplayTooltips");
            server2cloud.put("links", "graphityEnableLinks");
            server2cloud.put("linksInNewWindow", "graphityOpenLinksInWindow");
            server2cloud.put("viewportGestures", "graphityViewportGestures");
            server2cloud.put("display-format", "graphityDisplayFormat");

            // Add missing parameters
            for (Map.Entry<String, String> entry : server2cloud.entrySet()) {
                // Each call inserts right after the start tag, and HashMap iteration order is
                // unspecified, so the order of the added parameters in the saved markup is not
                // fixed.
                newMacroSource = addParameter(newMacroSource, macro, entry.getKey(), entry.getValue());
            }

            // We changed this macro, replace the original macro source in the content
            if (!macro.macroSource.equals(newMacroSource)) {
                // String.replace changes every occurrence, so identical macro text elsewhere on
                // the page gets the same rewrite.
                newPageContent = newPageContent.replace(macro.macroSource, newMacroSource);
            }
        }

        // We changed something, save the new content
        if (!pageContent.equals(newPageContent)) {
            // The clone is taken before the body changes and is passed as the original version for
            // the save.
            Page originalPage = (Page) page.clone();
            page.setBodyAsString(newPageContent);
            pageManager.saveContentEntity(page, originalPage, null);
        }
    }

    /**
     * Takes the value of the old parameter nameServer, or a default when the macro lacks it, and
     * writes it under nameCloud. Example: a macro whose display-format parameter holds image, and
     * that has no graphityDisplayFormat, gets a graphityDisplayFormat parameter holding static,
     * inserted right after its start tag. The old parameter is left in place.
     */
    private String addParameter(String macroSource, MacroDescriptor macro, String nameServer, String nameCloud) {
        // Look up old parameter to migrate so we can use its value
        String parameterValue;
        Pattern pattern = Pattern.compile("<ac:parameter[^>]ac:name=[\"']" + nameServer + "[\"']>(?<value>[^<]*)");
        Matcher matcher = pattern.matcher(macroSource);
        // Defaults when the old parameter is absent: display-format becomes interactive, diagramId
        // becomes the descriptor's ID, version becomes the descriptor's count (0 when no zip was
        // migrated), and any other name becomes true.
        if (matcher.find()) {
            parameterValue = matcher.group("value");
            // Image display maps to the cloud value static; any other display-format value is
            // copied as it is.
            if ("display-format".equals(nameServer) && "image".equals(parameterValue)) {
                parameterValue = "static";
            }
        } else if ("display-format".equals(nameServer)) {
            parameterValue = "interactive";
        } else if ("diagramId".equals(nameServer))
          parameterValue = macro.diagramId;
        else if ("version".equals(nameServer))
          parameterValue = String.valueOf(macro.version);
        else {
            parameterValue = "true";
        }

        // Necessary markup for the new parameter
        String parameter = "<ac:parameter ac:name=\"" + nameCloud + "\">" + parameterValue + "</ac:parameter>";

        // Check if there is already a parameter with that name, replace its value if so
        pattern = Pattern.compile("<ac:parameter[^>]ac:name=[\"']" + nameCloud + "[\"']>(?<value>[^<]*)");
        matcher = pattern.matcher(macroSource);
        if (matcher.find()) {
            return macroSource.replace(matcher.group(), parameter);
        }

        // Otherwise add it within the ac:macro or ac:structured-macro right after the start tag
        pattern = Pattern.compile("<ac:(structured-)?macro.*?>");
        matcher = pattern.matcher(macroSource);
        if (matcher.find()) {
            // The lazy .*? stops at the first >, so the parameter lands immediately after the
            // start tag, before any existing parameter.
            return macroSource.substring(0, matcher.end()) + parameter + macroSource.substring(matcher.end());
        }

        // Macro without ID and ac:(structured-)?macro, should not happen
        return macroSource;
    }

    /**
     * Adds an ac:macro-id attribute with a freshly supplied ID right after the ac:name attribute.
     * Only structured-macro start tags whose name attribute follows directly, in double quotes,
     * are changed; any other macro text comes back unchanged.
     */
    private String addMacroId(String macroSource) {
        Pattern pattern = Pattern.compile("<ac:structured-macro ac:name=\"[^\"]*\"");
        Matcher matcher = pattern.matcher(macroSource);
        if (matcher.find()) {
            DefaultMacroIdSupplier macroIdSupplier = new DefaultMacroIdSupplier();
            MacroId macroId = macroIdSupplier.get();
            // Inject a macro ID envelope to target ID associated parameters
            return macroSource.substring(0, matcher.end()) + " ac:macro-id=\"" + macroId.getId() + "\"" + macroSource.substring(matcher.end());
        }
        return macroSource;
    }

    /**
     * Returns the raw diagramId parameter value from the macro text, or null when the macro has no
     * such parameter.
     */
    private String getDiagramId(String macroSource) {
        Pattern pattern = Pattern.compile("<ac:parameter[^>]ac:name=[\"']diagramId[\"']>(?<diagramId>[^<]*)");
        Matcher matcher = pattern.matcher(macroSource);
        if (matcher.find()) {
            return matcher.group("diagramId");
        }
        return null;
    }

    /**
     * Converts one diagram into ID-named .json and .graphml attachments, saving one version for
     * each source version. A zip named by the diagram ID is used when present; only without it is
     * a PNG named by the diagram name used, wrapped in an SVG. A missing SVG or GraphML entry, or
     * a missing data stream, throws IOException, which ends that page in migratePages.
     */
    private void migrateAttachment(MacroDescriptor macro, Page page) throws IOException {
        if (macro.addDiagramId) {
            // A ydiagram macro that had no diagramId first gets its name-based zip copied under
            // the new ID, so the lookup below finds it. Without a name-based zip nothing is copied
            // and the PNG branch is tried.
            createZipAttachmentWithId(macro, page);
        }
        // Check for zip attachment
        Attachment attachment = attachmentManager.getAttachment(page, macro.diagramId + ".zip");
        if (attachment != null) {
            // Migrate all versions
            List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
            // Versions are handled in the reverse of the order getAllVersions returns. Each pass
            // saves a new version of the same two attachments, so the last one handled becomes
            // their latest version.
            Collections.reverse(allVersions);

            // The version count feeds the graphityVersion macro parameter; the PNG branch leaves
            // it at 0.
            macro.version = allVersions.size();
            for (Attachment attachmentVersion : allVersions) {
                StringBuilder jsonBuilder = new StringBuilder();

                log.debug("Migrating attachment " + attachment.getId() + ", version " + attachmentVersion);

                // Version
                String graphityVersion = getGraphityVersion(attachmentVersion, page.getId());
                // The JSON is built by hand: only the SVG is escaped, and the other values are
                // inserted as read. A version.properties without a version shows up here as the
                // text null.
                jsonBuilder.append("{\"version\": \"Migrated from Graphity for Confluence Server " + graphityVersion + "\",");

                // SVG
                byte[] svgData = AttachmentHelper.getEntry(ENTRY_DIAGRAM_SVG, getAttachmentData(attachmentVersion, page.getId()));

                // An empty SVG entry aborts the whole diagram before anything is saved for this
                // version; each entry read calls getAttachmentData again for a fresh stream.
                if (svgData.length > 0) {
                    String svgString = createEscapedString(svgData);
                    jsonBuilder.append("\"svg\": \"" + svgString + "\",");
                } else {
                    throw new IOException("Could not migrate attachment: " + attachmentVersion.getFileName() + " (page-id: " + page.getId() + ")");
                }

                // Additional properties from META-INF/macro.properties
                byte[] macroProperties = AttachmentHelper.getEntry(ENTRY_META_INF_MACRO_PROPERTIES, getAttachmentData(attachmentVersion, page.getId()));
                Properties properties = new Properties();
                // backgroundColor falls back to #FFF when the property is absent.
                properties.load(new ByteArrayInputStream(macroProperties));

                String backgroundColor = properties.getProperty("backgroundColor");
                jsonBuilder.append("\"backgroundColor\": \"" + (backgroundColor != null ? backgroundColor : "#FFF") + "\",");
                // An absent width or height is concatenated as the text null, which reads as a
                // JSON null.
                jsonBuilder.append("\"width\": " + properties.getProperty("width") + ",");
                jsonBuilder.append("\"height\": " + properties.getProperty("height") + ",");

                // Data
                byte[] customData = AttachmentHelper.getEntry(ENTRY_CUSTOM_DATA_JSON, getAttachmentData(attachmentVersion, page.getId()));
                jsonBuilder.append("\"data\": ");

                // Extract svgTransform from CustomData into properties
                if (customData.length > 0) {
                    String data = new String(customData);
                    // Example: for data [{"svgTransform":"t"},{"a":1}], the match
                    // {"svgTransform":"t"}, is cut out, leaving [{"a":1}] as the data value. The
                    // text between the match's outer braces, "svgTransform":"t", is then added as
                    // its own top-level member.
                    Pattern pattern = Pattern.compile("\\{\"svgTransform\":\".*?\"\\},?", Pattern.DOTALL | Pattern.COMMENTS);
                    Matcher matcher = pattern.matcher(data);
                    if (matcher.find()) {
                        String match = matcher.group();
                        data = data.replace(match, "");

                        // Obtain transform
                        jsonBuilder.append(data + ",");
                        jsonBuilder.append(match, match.indexOf("{") + 1, match.lastIndexOf("}")).append(",");
                    } else {
                        jsonBuilder.append(data + ",");
                    }
                } else {
                    jsonBuilder.append("[],"); // no data
                }

                // Palettes
                byte[] palettes = AttachmentHelper.getEntry(ENTRY_PALETTES_JSON, getAttachmentData(attachmentVersion, page.getId()));
                jsonBuilder.append("\"palettes\": ");
                if (palettes.length > 0) {
                    // Palettes.json is inserted verbatim as the palettes value.
                    jsonBuilder.append(new String(palettes));
                } else {
                    jsonBuilder.append("[]");
                }

                // Finish JSON
                jsonBuilder.append("}");

                // Save as JSON attachment
                saveAttachment(
                        macro.diagramId + ".json",
                        page,
                        jsonBuilder.toString().getBytes(StandardCharsets.UTF_8),
                        macro.diagramName + " (Graphity Diagram)",
                        "application/json");

                // Save GraphML attachment
                byte[] graphmlData = AttachmentHelper.getEntry(ENTRY_DIAGRAM_GRAPHML, getAttachmentData(attachmentVersion, page.getId()));
                if (graphmlData.length > 0) {
                    saveAttachment(macro.diagramId + ".graphml", page, graphmlData, macro.diagramName + " (Graphity Diagram)", "application/xml");
                } else {
                    // The JSON version was already saved above, so a missing GraphML entry leaves
                    // that JSON version in place when the page fails.
                    throw new IOException("Could not migrate attachment: " + attachmentVersion.getFileName() + " (page-id: " + page.getId() + ")");
                }
            }
            if(macro.addDiagramId) {
                // For generated IDs, the copied ID-named zip served only as input and is removed
                // once its versions are migrated; the name-based zip it came from remains.
                attachmentManager.removeAttachmentFromServer(attachment);
            }
        } else {
            // Check for PNG attachment
            attachment = attachmentManager.getAttachment(page, macro.diagramName + ".png");
            // The PNG fallback looks the image up by diagram name, not by ID.
            if (attachment != null) {
                // Migrate all versions
                List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
                Collections.reverse(allVersions);
                for (Attachment attachmentVersion : allVersions) {
                    StringBuilder jsonBuilder = new StringBuilder();

                    // Default version message
                    jsonBuilder.append("{\"version\": \"Migrated from Graphity for Confluence Server\",");

                    String svgString;
                    try (InputStream pngData = getAttachmentData(attachmentVersion, page.getId())) {
                        // The PNG is read twice from separate streams: once for the data URI and
                        // once to decode it for its pixel size.
                        svgString = AttachmentHelper.getPngDataUri(pngData);
                    }
                    BufferedImage image;
                    try (InputStream imageData = getAttachmentData(attachmentVersion, page.getId())) {
                        image = ImageIO.read(imageData);
                    }
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    // The SVG wrapper is written already JSON-escaped, with backslash-quote around
                    // attributes, and the data URI is appended unescaped. Example: a 200 by 100
                    // image gives width 200, height 100, viewBox 0 0 200 100, and a white 200px by
                    // 100px rect under the image.
                    jsonBuilder.append("\"svg\": \"<svg xmlns=\\\"http://www.w3.org/2000/svg\\\" xmlns:xlink=\\\"http://www.w3.org/1999/xlink\\\" width=\\\"")
                            .append(imageWidth).append("\\\" height=\\\"").append(imageHeight)
                            .append("\\\" viewBox=\\\"0 0 ").append(imageWidth).append(" ").append(imageHeight)
                            .append("\\\" style=\\\"overflow: hidden; display: block; width: ")
                            .append(imageWidth).append("px; height: ").append(imageHeight)
                            .append("px;\\\"><rect width=\\\"").append(imageWidth).append("px\\\" height=\\\"")
                            .append(imageHeight).append("px\\\" fill=\\\"#FFF\\\"/>")
                            .append("<image x=\\\"0\\\" y=\\\"0\\\" width=\\\"").append(imageWidth).append("px\\\" height=\\\"").append(imageHeight).append("px\\\" xlink:href=\\\"")
                            .append(svgString).append("\\\"></image>")
                            .append("</svg>\",");

                    jsonBuilder.append("\"backgroundColor\": \"#FFF\",");
                    jsonBuilder.append("\"width\": " + imageWidth + ",");
                    jsonBuilder.append("\"height\": " + imageHeight + ",");

                    // Default data
                    jsonBuilder.append("\"data\": [], \"palettes\": [] }");

                    // Save as JSON attachment
                    saveAttachment(
                            macro.diagramId + ".json",
                            page,
                            jsonBuilder.toString().getBytes(StandardCharsets.UTF_8),
                            macro.diagramName + " (Graphity Diagram)",
                            "application/json");

                    // Save GraphML attachment
                    byte[] graphmlData;
                    // The GraphML comes from the diagramName.graphml attachment as the lookup
                    // returns it, so every PNG version is paired with the same GraphML content.
                    try (InputStream attachmentData = attachmentManager.getAttachmentData(attachmentManager.getAttachment(page, macro.diagramName + ".graphml"))) {
                        graphmlData = AttachmentHelper.readAttachmentData(attachmentData);
                    }
                    saveAttachment(macro.diagramId + ".graphml", page, graphmlData, macro.diagramName + " (Graphity Diagram)", "application/xml");
                }
            }
        }
    }

    /**
     * Makes SVG text usable inside a JSON string literal.
     */
    private String createEscapedString(byte[] svgData) {
        String escaped = new String(svgData);
        // Backslashes are replaced first; otherwise the backslashes added by the later
        // replacements would be doubled again. Example: a quote becomes backslash-quote, and one
        // backslash becomes two.
        escaped = escaped.replace("\\", "\\\\");
        escaped = escaped.replace("\"", "\\\"");
        escaped = escaped.replace("\b", "\\b"); // unlikely
        escaped = escaped.replace("\f", "\\f"); // unlikely
        escaped = escaped.replace("\n", "\\n");
        escaped = escaped.replace("\r", "\\r");
        escaped = escaped.replace("\t", "\\t");
        return escaped;
    }

    /**
     * Copies every version of the zip named after the file-safe diagram name into a zip named
     * after the macro's diagram ID. Each copy is rebuilt from the GraphML and SVG entries named
     * after the diagram, plus the custom data, palettes and macro properties entries. When no such
     * zip exists, nothing is saved.
     */
    private void createZipAttachmentWithId(MacroDescriptor macro, Page page) throws IOException {
        String diagramName = AttachmentHelper.getValidFileName(macro.diagramName);
        Attachment oldAttachment = attachmentManager.getAttachment(page, diagramName + ".zip");
        if(oldAttachment != null) {
            List<Attachment> allOldVersions = attachmentManager.getAllVersions(oldAttachment);
            Collections.reverse(allOldVersions);
            for (Attachment oldVersion : allOldVersions) {
                InputStream oldData = attachmentManager.getAttachmentData(oldVersion);
                // The first stream only tests that data exists and is closed at once; each entry
                // is then read from its own new stream.
                if(oldData != null) {
                    oldData.close();
                    String graphml = new String(AttachmentHelper.getEntry(diagramName + ".graphml", attachmentManager.getAttachmentData(oldVersion)));
                    String image = new String(AttachmentHelper.getEntry(diagramName + ".svg", attachmentManager.getAttachmentData(oldVersion)));
                    String customData = new String(AttachmentHelper.getEntry(ENTRY_CUSTOM_DATA_JSON, attachmentManager.getAttachmentData(oldVersion)));
                    String palettes = new String(AttachmentHelper.getEntry(ENTRY_PALETTES_JSON, attachmentManager.getAttachmentData(oldVersion)));
                    String macroProperties = new String(AttachmentHelper.getEntry(ENTRY_META_INF_MACRO_PROPERTIES, attachmentManager.getAttachmentData(oldVersion)));
                    byte[] data = AttachmentHelper.getZipData(graphml, image, customData, palettes, macroProperties);
                    saveAttachment(
                            macro.diagramId + ".zip",
                            page,
                            data,
                            macro.diagramName + " (Graphity Diagram)",
                            "application/zip");
                }
            }
        }
    }

    /**
     * Turns a missing data stream into an IOException naming the file and page, so the failure
     * lands in that page's error entry.
     */
    private InputStream getAttachmentData(Attachment attachmentVersion, long pageId) throws IOException {
        InputStream attachmentData = attachmentManager.getAttachmentData(attachmentVersion);
        if (attachmentData == null) {
            throw new IOException("Could not migrate attachment: " + attachmentVersion.getFileName() + " (page-id: " + pageId + ")");
        }
        return attachmentData;
    }

    /**
     * Reads the version property from META-INF/version.properties and returns null when it is
     * absent.
     */
    private String getGraphityVersion(Attachment attachmentVersion, long pageId) throws IOException {
        InputStream attachmentData = getAttachmentData(attachmentVersion, pageId);
        byte[] versionProperties = AttachmentHelper.getEntry(ENTRY_META_INF_VERSION_PROPERTIES, attachmentData);
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(versionProperties));
        return properties.getProperty("version");
    }

    /**
     * Undoes the migration on every page carrying the migrated label, finding both pages and
     * attachments by labels alone. Failures are recorded per page, as in migratePages.
     */
    private void revertMigration() {
        Label pageLabel = labelManager.getLabel("page-graphity-migrated-to-cloud");
        Label graphityLabel = labelManager.getLabel("Graphity");
        Label migrationLabel = labelManager.getLabel("migrated");

        // Integer.MAX_VALUE as the count fetches all labelled content in one list.
        List<ContentEntityObject> migratedPages = labelManager.getContentForLabel(0, Integer.MAX_VALUE, pageLabel).getList();
        List<Page> pages = new ArrayList<>();
        for (ContentEntityObject entity : migratedPages) {
            // Other labelled content types are skipped and do not count toward pageCount.
            if (entity instanceof Page) {
                pages.add((Page) entity);
            }
        }

        pageCount = pages.size();
        for (Page page : pages) {
            try {
                revertMigration(pageLabel, graphityLabel, migrationLabel, page);
            } catch (Exception e) {
                long id = page.getId();
                errors.add("<a href='" + baseUrl + "/pages/viewpage.action?pageId=" + id + "'>Page " + id + "</a>: " + StringEscapeUtils.escapeHtml(e.getMessage()));
            } finally {
                ++allMacrosCount;
            }
            ++processedPagesCount;
        }
    }

    /**
     * Strips every cloud parameter from the body and saves the page if that changed it. It then
     * deletes the latest versions of attachments labelled both Graphity and migrated, and finally
     * removes the page label. Macro IDs added during migration and the original server parameters
     * stay.
     */
    private void revertMigration(Label pageLabel, Label graphityLabel, Label migrationLabel, Page page) {
        log.info("Reverting page " + page.getId());
        // Without DOTALL, .*? matches only up to the first closing parameter tag on the same line.
        String pageContent = page.getBodyAsString();

        // Remove all migration parameters
        String newPageContent = pageContent.replaceAll("<ac:parameter[^>]ac:name=[\"']" +
                "(graphityMacroId|graphityMacroName|graphityDisplayName|graphityVersion|graphityShowToolbar" +
                "|graphityDisplayTooltips|graphityEnableLinks|graphityOpenLinksInWindow|graphityDisplayFormat" +
                "|graphityViewportGestures)[\"']>.*?</ac:parameter>", "");

        // We changed something, save the new content
        if (!pageContent.equals(newPageContent)) {
            Page originalPage = (Page) page.clone();
            page.setBodyAsString(newPageContent);
            pageManager.saveContentEntity(page, originalPage, null);
        }

        // Remove migrated attachments
        for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
            List<Label> attachmentLabels = attachment.getLabels();
            if (attachmentLabels.contains(graphityLabel) && attachmentLabels.contains(migrationLabel)) {
                log.debug("Reverting attachment " + attachment.getId());
                attachmentManager.removeAttachmentFromServer(attachment);
            }
        }

        // Remove migration label
        labelManager.removeLabel(page, pageLabel);
    }

    /**
     * Deletes earlier migration output for one diagram before it is migrated again. With an
     * ID-named zip, both the ID-named JSON and GraphML are removed. With only a PNG named by the
     * diagram name, just the JSON is removed, so the GraphML receives a further version.
     */
    private void removeAttachment(String diagramId, String diagramName, Page page) {
        // Check for zip attachment
        Attachment attachment = attachmentManager.getAttachment(page, diagramId + ".zip");
        if (attachment != null) {

            // Remove graphml attachment
            Attachment graphml = attachmentManager.getAttachment(page, diagramId + ".graphml");
            if (graphml != null) {
                attachmentManager.removeAttachmentFromServer(graphml);
            }

            // Remove json attachment
            Attachment json = attachmentManager.getAttachment(page, diagramId + ".json");
            if (json != null) {
                attachmentManager.removeAttachmentFromServer(json);
            }

        } else {
            // Check for PNG attachment, named by the diagram name as in migrateAttachment
            attachment = attachmentManager.getAttachment(page, diagramName + ".png");
            if (attachment != null) {
                Attachment json = attachmentManager.getAttachment(page, diagramId + ".json");
                if (json != null) {
                    attachmentManager.removeAttachmentFromServer(json);
                }
            }
        }
    }

    /**
     * Saves data as a new version of the attachment with this name on ceo, creating the attachment
     * when none exists. For an existing attachment, the loaded object itself is updated, and a
     * clone taken before the changes serves as the previous version. The graphity and migrated
     * labels are added on every save.
     */
    private void saveAttachment(String name, ContentEntityObject ceo, byte[] data, String comment, String contentType) throws IOException {
        Attachment previousVersion = attachmentManager.getAttachment(ceo, name);
        Attachment attachment;
        if (previousVersion != null) {
            attachment = previousVersion;
            previousVersion = (Attachment) previousVersion.clone();
        } else {
            attachment = new Attachment();
            ceo.addAttachment(attachment);
        }
        attachment.setVersionComment(comment);
        attachment.setMediaType(contentType);
        attachment.setContainer(ceo);
        attachment.setFileName(name);
        attachment.setFileSize(data.length);
        labelManager.addLabel(attachment, new Label("graphity"));
        labelManager.addLabel(attachment, new Label("migrated"));

        attachmentManager.saveAttachment(attachment, previousVersion, new ByteArrayInputStream(data));
    }

    /**
     * The progress percentage is truncated to an int: 3 of 8 pages gives 37.5, sent as 37. With no
     * pages yet, 0/0 is NaN, which the int cast turns into 0.
     */
    private void sendUpdate(HttpServletResponse response) throws IOException {
        sendResponse(response, "progress", null, String.valueOf((int) ((processedPagesCount / pageCount) * 100)));
    }

    /**
     * The counters are doubles and print as such, for example 8.0 pages. The ternary promotes 100
     * to a double too, so a run without pages reports 100.0.
     */
    private void sendSuccess(HttpServletResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Without pages there is nothing left to do, so the progress is 100 rather than NaN.
        builder.append("{\"progress\":")
                .append(pageCount > 0 ? (processedPagesCount / pageCount) * 100 : 100)
                .append(", \"pages\":")
                .append(pageCount)
                .append(", \"macros\":")
                .append(allMacrosCount)
                .append(", \"processedMacros\":")
                .append(processedMacrosCount)
                .append(", \"errors\": [");
        boolean first = true;
        for (String error : errors) {
            if (first) {
                // escapeJava escapes quotes, backslashes and control characters so that each HTML
                // error snippet fits inside a JSON string.
                builder.append("\"").append(StringEscapeUtils.escapeJava(error)).append("\"");
                first = false;
            } else {
                builder.append(", \"").append(StringEscapeUtils.escapeJava(error)).append("\"");
            }
        }
        builder.append("]}");
        sendResponse(response, "success", null, builder.toString());
    }

    private void sendError(HttpServletResponse response, String cause) throws IOException {
        sendResponse(response, "error", cause, null);
    }

    /**
     * cause is escaped for the JSON string, data is inserted verbatim, so data has to be valid JSON
     * already; the stream is closed after one write.
     */
    private void sendResponse(HttpServletResponse resp, String result, String cause, String data) throws IOException {
        ServletOutputStream outputStream = resp.getOutputStream();
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // result is inserted unescaped; the callers pass only the fixed words progress, success
        // and error.
        builder.append("\"result\": \"").append(result).append("\"");
        if (cause != null) {
            builder.append(", \"cause\": \"").append(StringEscapeUtils.escapeJava(cause)).append("\"");
        }
        if (data != null) {
            builder.append(", \"data\": ").append(data);
        }
        builder.append("}");
        outputStream.print(builder.toString());
        outputStream.flush();
        outputStream.close();
    }

    /**
     * One diagram macro found on a page: its ID and name as used for attachment names, the exact
     * macro text to replace, and whether a macro ID or a generated diagram ID must be added. Only
     * version is mutable: migrateAttachment sets it and addParameter reads it.
     */
    private static final class MacroDescriptor {
        final String diagramId;
        final String diagramName;
        final String macroSource;
        final boolean addMacroId;
        final boolean addDiagramId;
        public int version = 0;

        public MacroDescriptor(String diagramId, String diagramName, String macroSource, boolean addMacroId, boolean addDiagramId) {
            this.diagramId = diagramId;
            this.diagramName = diagramName;
            this.macroSource = macroSource;
            this.addMacroId = addMacroId;
            this.addDiagramId = addDiagramId;
        }
    }
}
