/*
 * Receives diagram saves from the editor, stores each diagram as a zip attachment on a Confluence
 * page, and keeps the diagram macros in the page body in step with that attachment. A save can
 * arrive as one ALL request, or as a HEADER, then numbered graphData and imageData chunks, then a
 * FOOTER. Between those requests the parts wait in three cluster caches keyed by the client's
 * requestId. The FOOTER joins the chunks and runs the same finalizeSave path as ALL. Page edits
 * are regex rewrites of the stored body, saved together with a clone of the page taken before the
 * change.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.editor.macro.DefaultMacroIdSupplier;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.syvoto.plugins.confluence.data.GraphityMacroBody;
import com.syvoto.plugins.confluence.helper.AttachmentHelper;
import com.syvoto.plugins.confluence.helper.LicenseHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SaveDiagramServlet extends HttpServlet {
    /**
     * Comments mode drops the whitespace and the # notes inside the string. Group 1 is
     * "structured-" or empty, and the \1 backreference makes the end tag use the same form as the
     * start tag. The lazy .*? parts stop the match at the first closing tag after the name
     * parameter.
     */
    private static final Pattern NAMED_MACRO_PATTERN = Pattern.compile("(?xs) # we need DOTALL (?s) since the macro may be on multiple lines\n" +
            "<ac:(structured-|)macro # allow both <ac:macro and <ac:structured-macro\n" +
            "[^>]+ac:name=[\"'](graphity|ydiagram)[\"']\n" +
            ".*? # skip forward to parameter with name='name'\n" +
            "<ac:parameter[^>]ac:name=[\"']name[\"']>\n" +
            "(?<diagramName>[^<]*) # capture the diagram name to compare against the one to delete\n" +
            ".*? # capture the rest lazily\n" +
            "(?<endTag></ac:\\1macro>) # matching end tag", Pattern.COMMENTS | Pattern.DOTALL);
    /**
     * Same shape as the named pattern, but it captures the diagramId parameter's text.
     * findDuplicates and the two update methods use it to pick out diagram macros.
     */
    private static final Pattern MACRO_PATTERN = Pattern.compile("(?xs) # we need DOTALL (?s) since the macro may be on multiple lines\n" +
            "<ac:(structured-|)macro # allow both <ac:macro and <ac:structured-macro\n" +
            "[^>]+ac:name=[\"'](graphity|ydiagram)[\"']\n" +
            ".*? # skip forward to parameter with name='name'\n" +
            "<ac:parameter[^>]ac:name=[\"']diagramId[\"']>\n" +
            "(?<diagramId>[^<]*).*?" +
            ".*? # capture the rest lazily\n" +
            "(?<endTag></ac:\\1macro>) # matching end tag", Pattern.COMMENTS | Pattern.DOTALL);
    /**
     * The group takes the whole version parameter element, tags included, so a caller can swap it
     * for a newly built element with a plain string replace.
     */
    private static final Pattern VERSION_PARAMETER_PATTERN = Pattern.compile("(?<attachmentVersion><ac:parameter[^>]ac:name=[\"']version[\"']>[^<]*</ac:parameter>)");
    /**
     * Like the version pattern, this captures the full diagramId element so it can be replaced as
     * one unit.
     */
    private static final Pattern DIAGRAM_ID_PARAMETER_PATTERN = Pattern.compile("(?<diagramId><ac:parameter[^>]ac:name=[\"']diagramId[\"']>[^<]*</ac:parameter>)");

    private static final Logger log = LoggerFactory.getLogger(SaveDiagramServlet.class);

    private final AttachmentManager attachmentManager;
    private final PageManager pageManager;
    private final ContentEntityManager contentEntityManager;
    private final PermissionManager permissionManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final LabelManager labelManager;
    private final TransactionTemplate transactionTemplate;
    /**
     * Holds HEADER metadata by requestId until the FOOTER arrives. The key is removed after the
     * FOOTER, and also when a chunk request throws.
     */
    private final Cache<String, RequestData> saveRequests;
    /**
     * Holds image chunks under keys of the form requestId + "||" + index. For example, requestId
     * "r1" with index 2 gives the key "r1||2".
     */
    private final Cache<String, String> imageChunks;
    /**
     * Holds graph chunks with the same key form. getChunkBuffer(true) selects this cache and
     * getChunkBuffer(false) selects the image cache.
     */
    private final Cache<String, String> dataChunks;
    private final AccessModeService accessModeService;

    public SaveDiagramServlet(@ComponentImport AttachmentManager attachmentManager,
                              @ComponentImport PageManager pageManager,
                              @ComponentImport PermissionManager permissionManager,
                              @ComponentImport PluginLicenseManager pluginLicenseManager,
                              @ComponentImport LabelManager labelManager,
                              @ComponentImport TransactionTemplate transactionTemplate,
                              @ComponentImport CacheManager cacheManager,
                              @ComponentImport AccessModeService accessModeService) {
        super();
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        // The page manager also handles lookups by content id. It is assigned to both fields.
        this.contentEntityManager = pageManager;
        this.permissionManager = permissionManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.labelManager = labelManager;
        this.transactionTemplate = transactionTemplate;
        // All three caches are unflushable and expire each entry ten minutes after it is written.
        // A chunked upload whose pieces sit longer than that finds its header or chunks missing at
        // the FOOTER.
        saveRequests = cacheManager.getCache(
                SaveDiagramServlet.class.getName() + ".request-data.cache",
                null,
                new CacheSettingsBuilder().unflushable()
                        .expireAfterWrite(10, TimeUnit.MINUTES)
                        .build() );
        imageChunks = cacheManager.getCache(
                SaveDiagramServlet.class.getName() + ".image-chunk.cache",
                null,
                new CacheSettingsBuilder().unflushable()
                        .expireAfterWrite(10, TimeUnit.MINUTES)
                        .build() );
        dataChunks = cacheManager.getCache(
                SaveDiagramServlet.class.getName() + ".data-chunk.cache",
                null,
                new CacheSettingsBuilder().unflushable()
                        .expireAfterWrite(10, TimeUnit.MINUTES)
                        .build() );
        this.accessModeService = accessModeService;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // only the conflict count reads; every other type changes pages or attachments and needs a POST
        if ( "CONFLICTS".equalsIgnoreCase(req.getParameter( "type" )) ) {
            doPost(req,resp);
        } else {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    /**
     * Dispatches on the "type" parameter. Only HEADER, graphData and imageData leave state behind
     * in the caches, and the FOOTER, or a chunk request that throws, clears it again.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
        // The license check comes before any parsing, so an invalid license rejects every request
        // type, including GET conflict counts forwarded from doGet.
        if(!licenseHelper.isValidLicense()){
            sendResponse(resp, "error", "License Error: " + licenseHelper.getErrorString(), null);
            return;
        }

        String requestId = req.getParameter( "requestId" );
        String requestType = req.getParameter( "type" );

        if ( "CLONE".equalsIgnoreCase(requestType) )
        {
            RequestData data = initializeRequestData( req );
            cloneDiagram( data, resp );
        }
        else if ( "CONFLICTS".equalsIgnoreCase(requestType) )
        {
            RequestData data = initializeRequestData( req );
            checkForConflicts( data, resp );
        }
        else if ( "HEADER".equalsIgnoreCase(requestType) || "ALL".equalsIgnoreCase(requestType) )
        {
            RequestData data = initializeRequestData( req );

            if ( "ALL".equalsIgnoreCase(requestType) )
            {
                String graphmlParam = req.getParameter( "graph" );
                String imageParam = req.getParameter( "image" );

                // If name or page id is missing, the metadata did not arrive either, so the same
                // "POST limit" error is reported for that case too.
                if ( graphmlParam == null || imageParam == null || data.name == null || data.id == null)
                {
                    sendResponse(resp, "error", "The diagram was not received. Probably the POST limit was exceeded.", null);
                    return;
                }

                finalizeSave( data, graphmlParam, imageParam, resp);
            }
            else
            {
                // No chunk can be accepted until this put has happened. processChunk rejects
                // chunks whose requestId has no stored header.
                saveRequests.put( requestId, data );
                sendResponse(resp, "success", "Header accepted", "\"requestId\": \"" + StringEscapeUtils.escapeJava(requestId) + "\"");
            }
        }
        else if ( "graphData".equalsIgnoreCase(requestType) || "imageData".equalsIgnoreCase(requestType) )
        {
            // processChunk handles ordinary exceptions itself. This outer catch only sees whatever
            // still escapes, and it discards everything cached for the request before rethrowing.
            try {
                processChunk( req, resp, requestId, requestType );
            } catch (Throwable e) {
                RequestData data = getRequestData( requestId );
                Cache<String, String> graphBuffer = getChunkBuffer(true);
                Cache<String, String> imageBuffer = getChunkBuffer(false);
                emptyCache(data.graphChunks, requestId, graphBuffer);
                emptyCache(data.imageChunks, requestId, imageBuffer);
                saveRequests.remove( requestId );
                throw e;
            }
        }
        else if ( "FOOTER".equalsIgnoreCase(requestType) )
        {
            // FOOTER reads the header stored earlier. An expired or unknown requestId ends here
            // with an error and nothing to clean up.
            RequestData data = getRequestData( requestId );

            if ( data == null )
            {
                sendResponse(resp, "error", "Request data for " + requestId + " missing", null);
                return;
            }

            Cache<String, String> graphBuffer = getChunkBuffer(true);
            Cache<String, String> imageBuffer = getChunkBuffer(false);

            try
            {
                // The graph is joined first. If a graph chunk is missing, combineChunks throws
                // before the image is joined, and the error message goes back as the cause.
                String graphmlParam = combineChunks( graphBuffer, requestId, data.graphChunks );
                String imageParam = combineChunks( imageBuffer, requestId, data.imageChunks );
                finalizeSave( data, graphmlParam, imageParam, resp );
            }
            catch (Exception e)
            {
                sendResponse(resp, "error", e.getMessage(), null);
            } finally {
                emptyCache(data.graphChunks, requestId, graphBuffer);
                emptyCache(data.imageChunks, requestId, imageBuffer);
                saveRequests.remove( requestId );
            }
        }
        else
        {
            sendResponse(resp, "error", "Unknown request type " + requestType, null);
        }
    }

    /**
     * Removes keys requestId||0 up to requestId||(maxIndex-1). For maxIndex 3 that is "r1||0",
     * "r1||1" and "r1||2". Keys that combineChunks already removed are simply absent.
     */
    private static void emptyCache(int maxIndex, String requestId, Cache<String, String> cache)
    {
        for ( int index = 0; index < maxIndex; index++ )
        {
            String key = requestId + "||" + index;
            cache.remove(key);
        }
    }

    /**
     * Copies the zip of an existing diagram under a freshly generated id. The macro whose macro-id
     * was sent is then repointed at the copy, so that macro and the original no longer share one
     * attachment.
     */
    private void cloneDiagram( final RequestData requestData, final HttpServletResponse response )
    {
        final String oldDiagramId = requestData.diagramId;

        if ( oldDiagramId == null || oldDiagramId.isEmpty() )
        {
            sendResponse(response, "error", "No diagram id to clone.", null);
        }
        else
        {
            // The permission check needs the content object. The id is parsed before the
            // transaction starts, so a non-numeric pageId throws right here.
            final long idLong = Long.parseLong(requestData.id);
            final ContentEntityObject ceo = contentEntityManager.getById(idLong);
            if (checkPermissionDenied(response, ceo)) return;

            final String zipFileName = oldDiagramId + ".zip";

            //create new diagram id and clone attachment
            transactionTemplate.execute(() -> {
                // Errors inside the transaction become an error response, and the lambda still
                // returns normally.
                try
                {
                    String newDiagramId = generateDiagramId();

                    Attachment newAttachment = null;
                    final String macroId = requestData.macroId;
                    // This reads the attachment version named by the request's version parameter.
                    // initializeRequestData sets that to 0 when the parameter is absent or not a
                    // number.
                    Attachment attachment = attachmentManager.getAttachment(ceo, zipFileName, requestData.version);
                    if (attachment != null) {
                        byte[] data = IOUtils.toByteArray(attachmentManager.getAttachmentData( attachment ));
                        newAttachment = new Attachment();
                        // The attachment is registered on the container before saving. Passing
                        // null as the previous version to saveAttachment stores it as a new file.
                        ceo.addAttachment( newAttachment );
                        newAttachment.setVersionComment(requestData.name + " (Graphity Diagram)");
                        newAttachment.setMediaType( "application/zip" );
                        newAttachment.setContainer( ceo );
                        newAttachment.setFileName( newDiagramId + ".zip" );
                        newAttachment.setFileSize( data.length );
                        labelManager.addLabel( newAttachment, new Label("Graphity") );
                        attachmentManager.saveAttachment( newAttachment, null, new ByteArrayInputStream(data) );
                    }

                    // save diagram id
                    int version = newAttachment != null ? newAttachment.getVersion() : 0;
                    updateAttachmentDiagramIdAndVersion(requestData.id, macroId, newDiagramId, version);

                    sendSuccess(response, newDiagramId, version);
                } catch (Exception e) {
                    sendResponse(response, "error", "Cloning the diagram failed: " + e.getMessage(), null);
                }
                return null;
            });
        }
    }

    /**
     * Writes the number of diagram macros on the page that carry the given diagramId. The count is
     * sent as a JSON string, for example "duplicates": "2".
     */
    private void checkForConflicts( RequestData requestData, HttpServletResponse response )
    {
        sendResponse(response, "success", "number of duplicates", "\"duplicates\": \"" + findDuplicates( requestData.id, requestData.diagramId) + "\"");
    }

    /**
     * Returns false only when Confluence is writable and the current user may create attachments
     * on the content. Otherwise it has already written the error response, and the caller must
     * stop without writing a second one.
     */
    private boolean checkPermissionDenied( HttpServletResponse response, ContentEntityObject ceo ) {
        // if Confluence is read-only or permission is missing don't allow any changes
        if ( !accessModeService.isReadOnlyAccessModeEnabled() &&
                permissionManager.hasCreatePermission( AuthenticatedUserThreadLocal.get(), ceo, Attachment.class ) )
            return false;
        sendResponse(response, "error", "You don't have write permissions.", null);
        return true;
    }

    /**
     * Concatenates chunks 0 to maxIndex-1 in index order and removes each key as it is read. A
     * single absent chunk aborts the whole join with an exception naming its index.
     */
    private String combineChunks( Cache<String, String> buffer, String requestId, int maxIndex ) throws Exception
    {
        int chunkSize = 512 * 1024;
        // The buffer is presized at 524288 characters per chunk plus one spare. For maxIndex 2
        // that is 524288 × 3 = 1572864 characters.
        StringBuilder builder = new StringBuilder( chunkSize * (maxIndex + 1) );

        for ( int index = 0; index < maxIndex; index++ )
        {
            String key = requestId + "||" + index;
            String chunk = buffer.get(key);
            if (chunk == null) {
                throw new Exception("Chunk " + index + "missing");
            }
            builder.append( chunk );
            buffer.remove( key );
        }

        return builder.toString();
    }

    /**
     * Runs the save and turns any exception from it into a logged error response. That includes
     * RuntimeExceptions thrown from inside the transaction lambda. The message is wrapped in a
     * CDATA marker before being escaped.
     */
    private void finalizeSave( final RequestData data,
                               final String graphmlParam,
                               final String imageParam,
                               final HttpServletResponse response )
    {
        try {
            updateMacroAndAttachment(data, graphmlParam, imageParam, response);
        } catch (Exception e) {
            log.error("Could not save Graphity data", e);
            sendResponse(response, "error", "<![CDATA[" + e.getMessage() + "]]>", null);
        }
    }

    /**
     * Stores one chunk after checking that the header exists and that the index is in range. The
     * response echoes the accepted index, so the client can match each reply to the chunk it sent.
     */
    private void processChunk( HttpServletRequest req, HttpServletResponse resp, String requestId, String requestType )
    {
        try
        {
            String chunk = req.getParameter( "data" );
            // The index is parsed before anything else. A missing or non-numeric index throws
            // NumberFormatException, which the catch below reports as "Chunk not accepted".
            int index = Integer.parseInt( req.getParameter( "index" ) );

            if ( chunk == null )
            {
                sendResponse(resp, "error", "Chunk not accepted.", "\"reason\": \"No chunk data sent for " + requestType + ", index: " + index + "\"");
            }
            else
            {
                boolean isData = "graphData".equalsIgnoreCase(requestType);
                Cache<String, String> data = getChunkBuffer(isData);
                RequestData requestData = getRequestData( requestId );

                if ( requestData == null )
                {
                    sendResponse(resp, "error", "Chunk not accepted.", "\"reason\": \"Request data for " + StringEscapeUtils.escapeJava(requestId) + " missing\"");
                }
                else if ( index < 0 || index >= ( isData ? requestData.graphChunks : requestData.imageChunks ) )
                {
                    sendResponse(resp, "error", "Chunk not accepted.", "\"reason\": \"Invalid chunk index sent for " + requestType + ", index: " + index + "\"");
                }
                else
                {
                    // The same index sent twice overwrites the earlier chunk, so a resend replaces
                    // rather than duplicates.
                    data.put( requestId + "||" + index, chunk );
                    sendResponse(resp, "success", "Chunk accepted", "\"index\": \"" + index + "\"");
                }
            }
        }
        catch ( Exception e )
        {
            sendResponse(resp, "error", "Chunk not accepted.", "\"reason\": \"" + StringEscapeUtils.escapeJava(e.getMessage()) + "\"");
        }
    }

    /**
     * Performs the whole save inside one transaction. It decodes and unzips the payloads, resolves
     * the diagram id and attachment name, writes the zip, then inserts a new macro or updates the
     * existing macros with the new attachment version. Each early exit writes its own response and
     * returns null.
     */
    private void updateMacroAndAttachment
            (
                    final RequestData data,
                    final String graphmlParam,
                    final String imageParam,
                    final HttpServletResponse response
            )
    {
        transactionTemplate.execute(() -> {
            // Ids ending in "migrated" count as missing. For example, "graphity-1-2migrated" is
            // replaced by a freshly generated id.
            final boolean hasId = data.diagramId != null && !data.diagramId.isEmpty() && !data.diagramId.endsWith( "migrated" );
            final String diagramId = hasId ? data.diagramId : generateDiagramId();

            String macroId = data.macroId;

            // A macro id is generated only when a new macro will be inserted. Edits of existing
            // macros without one fall through to updateAttachmentVersion, which tags the macro
            // itself.
            if (macroId == null || macroId.isEmpty()) {
                if (data.addDiagram) {
                    DefaultMacroIdSupplier defaultMacroIdSupplier = new DefaultMacroIdSupplier();
                    macroId = defaultMacroIdSupplier.get().getId();
                }
            }

            String graphml = "";
            String image = "";

            // Only gzip failures land in this catch. Malformed Base64 raises
            // IllegalArgumentException from the decoder, which escapes the transaction and is
            // reported by finalizeSave.
            try
            {
                graphml = inflate(decodeBase64(graphmlParam));
                image = inflate(decodeBase64(imageParam));
            }
            catch (IOException e)
            {
                sendResponse(response, "error", "The sent data is not valid.", null);
                return null;
            }

            final long idLong = Long.parseLong(data.id);
            final ContentEntityObject ceo = contentEntityManager.getById(idLong);

            // The payload is decoded before the permission check, so a user without write access
            // who sends corrupt data gets the "not valid" error rather than the permission one.
            if (checkPermissionDenied( response, ceo )) return null;

            final String zipFileName = diagramId + ".zip";
            Attachment attachment = attachmentManager.getAttachment(ceo, zipFileName);

            // Adding a new diagram whose zip name is already taken stops with "exists" unless
            // overwrite was requested. The attachment name is returned as the cause.
            if ( data.addDiagram && !data.overwrite && attachment != null)
            {
                sendResponse(response, "exists", zipFileName, null);
                return null;
            }

            // This branch covers diagrams that had no usable id, including "migrated" ones. Their
            // macros are located by the name parameter instead and given the new id.
            if ( !hasId && !data.addDiagram )
            {
                // Adjust pre-existing diagram attachment if its name does not represent its id
                String encodedName = AttachmentHelper.getValidFileName(data.name);
                String oldZipFileName = encodedName + ".zip";
                Attachment oldAttachment = attachmentManager.getAttachment(ceo, oldZipFileName);
                // The id is written into the macros even if no old attachment exists under the
                // name-derived file name.
                addIdToMacro( data.id, data.name, diagramId );
                if ( oldAttachment != null ) {
                    attachmentManager.moveAttachment( oldAttachment, zipFileName,  oldAttachment.getContainer() );
                }
            }

            // Stored in the zip alongside the graph and image as three key=value lines. A value
            // missing from the request is written as the text "null".
            final String macroProperties = "backgroundColor=" + data.backgroundColor + "\n" +
                    "width=" + data.imageWidth + "\n" +
                    "height=" + data.imageHeight;
            byte[] zipData = new byte[0];
            try {
                zipData = AttachmentHelper.getZipData(graphml, image, data.customData, data.palettes, macroProperties);
            } catch (Exception e) {
                log.error("Could not save Graphity data", e);
                sendResponse(response, "error", "<![CDATA[" + e.getMessage() + "]]>", null);
                return null;
            }

            // It stays -1 when the zip came back empty, and then no attachment is written.
            int attachmentVersion = -1;
            if (zipData.length > 0) {
                try {
                    attachment = saveAttachment(zipFileName, ceo, zipData, data.name + " (Graphity Diagram)", "application/zip");
                } catch (IOException iox) {
                    // Checked exceptions cannot leave the lambda, so they are wrapped.
                    // finalizeSave then logs them and reports them as errors.
                    throw new RuntimeException(iox);
                }
                attachmentVersion = attachment.getVersion();
            }

            // New diagrams get a whole macro element built from the request's display options and
            // placed at the top or bottom of the page.
            if ( data.addDiagram ) {
                GraphityMacroBody macro = new GraphityMacroBody(data.name);
                macro.setDiagramIdParam(diagramId);
                macro.setAlignParam(data.align);
                macro.setFloatParam(data.floating);
                macro.setWidthParam(data.width);
                macro.setHeightParam(data.height);
                macro.setMaxWidthParam(data.maxWidth);
                macro.setMaxHeightParam(data.maxHeight);
                macro.setDisplayFormatParam(data.displayFormat);
                macro.setLinksParam(data.links);
                macro.setLinksInNewWindowParam(data.linksInNewWindow);
                macro.setViewportGesturesParam(data.viewportGestures);
                macro.setTooltipsParam(data.tooltips);
                macro.setToolbarParam(data.toolbar);
                macro.setThemeParam(data.theme);
                macro.setDisplayNameParam(data.displayName);
                macro.setAttachmentVersionParam(attachmentVersion);
                try {
                    addMacroToPage(macro, macroId, idLong, data.addToBottom);
                } catch (IllegalAccessException iaex) {
                    throw new RuntimeException(iaex);
                }
            }
            else if (macroId == null || macroId.isEmpty()) {
                // Without a macro id, every macro on the page that references this diagram id gets
                // the new version.
                updateAttachmentVersion( data.id, diagramId, attachmentVersion);
            } else {
                updateAttachmentDiagramIdAndVersion( data.id, macroId, diagramId, attachmentVersion );
            }

            sendSuccess( response, diagramId, attachment.getVersion() );

            return null;
        });
    }

    /**
     * Returns null when the requestId was never stored or has expired.
     */
    private RequestData getRequestData( String requestId )
    {
        return saveRequests.get( requestId );
    }

    private Cache<String, String> getChunkBuffer( boolean isData )
    {
        return isData ? dataChunks : imageChunks;
    }

    /**
     * Copies request parameters into a fresh RequestData. Each boolean field is set only when its
     * parameter is present, so an absent parameter leaves the field's initial value. Options such
     * as links, linksInNewWindow, tooltips and displayName become true for any value except
     * "false". Options such as addDiagram, overwrite, float, toolbar and viewportGestures become
     * true only for the exact text "true".
     */
    private RequestData initializeRequestData( HttpServletRequest req )
    {
        String graphChunks = req.getParameter( "graphChunks" );
        String imageChunks = req.getParameter( "imageChunks" );

        RequestData data = new RequestData();

        // A non-numeric chunk count throws NumberFormatException here, before anything is cached.
        if ( graphChunks != null )
        {
            data.graphChunks = Integer.parseInt( graphChunks );
        }
        if ( imageChunks != null )
        {
            data.imageChunks = Integer.parseInt( imageChunks );
        }

        data.diagramId = req.getParameter( "diagramId" );
        data.id = req.getParameter( "pageId" );
        data.name = req.getParameter( "name" );
        data.customData = req.getParameter( "customData" );
        data.palettes = req.getParameter( "palettes" );
        String addDiagram = req.getParameter( "addDiagram" );
        if ( addDiagram != null )
        {
            data.addDiagram = "true".equals( addDiagram );
        }
        String overwrite = req.getParameter( "overwrite" );
        if ( overwrite != null )
        {
            data.overwrite = "true".equals( overwrite );
        }
        data.backgroundColor = req.getParameter( "backgroundColor" );
        data.imageWidth = req.getParameter( "imageWidth" );
        data.imageHeight = req.getParameter( "imageHeight" );
        String append = req.getParameter( "append" );
        if ( append != null )
        {
            // Only the exact value "bottom" appends. Any other value of append inserts at the top.
            data.addToBottom = "bottom".equals( append );
        }

        data.align = req.getParameter( "align" );
        String floating = req.getParameter( "float" );
        if ( floating != null)
        {
            data.floating = "true".equals( floating );
        }
        data.width = req.getParameter( "width" );
        data.height = req.getParameter( "height" );
        data.maxWidth = req.getParameter( "maxWidth" );
        data.maxHeight = req.getParameter( "maxHeight" );
        data.displayFormat = req.getParameter( "displayFormat" );
        String links = req.getParameter( "links" );
        if ( links != null)
        {
            data.links = !"false".equals( links );
        }
        String linksInNewWindow = req.getParameter( "linksInNewWindow" );
        if ( linksInNewWindow != null)
        {
            data.linksInNewWindow = !"false".equals( linksInNewWindow );
        }
        String tooltips = req.getParameter( "tooltips" );
        if ( tooltips != null)
        {
            data.tooltips = !"false".equals( tooltips );
        }
        String toolbar = req.getParameter( "toolbar" );
        if ( toolbar != null)
        {
            data.toolbar = "true".equals( toolbar );
        }
        String viewportGestures = req.getParameter( "viewportGestures" );
        if ( viewportGestures != null)
        {
            data.viewportGestures = "true".equals( viewportGestures );
        }
        data.theme = req.getParameter( "theme" );
        String displayName = req.getParameter( "displayName" );
        if ( displayName != null)
        {
            data.displayName = !"false".equals( displayName );
        }
        data.macroId = req.getParameter( "macroId" );
        String version = req.getParameter( "version" );
        // Integer.parseInt also throws NumberFormatException for null, so a missing version
        // becomes 0 just like a malformed one.
        try {
            data.version = Integer.parseInt(version);
        } catch (NumberFormatException nfx) {
            data.version = 0;
        }
        return data;
    }

    /**
     * Builds the id from the current time in milliseconds and a number from 0 to 999. For example,
     * time 1000 and a random value of 0.4567 give "graphity-1000-456". Two calls in the same
     * millisecond can therefore collide one time in a thousand.
     */
    public static String generateDiagramId() {
       return "graphity-" + new Date().getTime() + "-" + (int)(Math.random() * 1000 );
    }

    /*
     * Adds a diagramId parameter to every diagram macro on the page whose name parameter matches the given name.
     */
    private void addIdToMacro(String id, String name, String diagramId )
    {
        // The clone is taken before the body changes, so the save receives both the old and the
        // new state of the page.
        Page page = pageManager.getPage( Long.parseLong( id ) );
        Page originalPage = (Page) page.clone();

        String content = page.getBodyAsString();
        Matcher matcher = NAMED_MACRO_PATTERN.matcher(content);

        // Each diagram name is HTML-unescaped before the comparison, so "a &amp; b" in the markup
        // matches the name "a & b".
        while (matcher.find()) {
            String diagramName = StringEscapeUtils.unescapeHtml(matcher.group("diagramName"));
            if (name.equals(diagramName)) {
                String newContent = matcher.group();
                String idParameter = "<ac:parameter ac:name=\"diagramId\">" + StringEscapeUtils.escapeXml(diagramId) + "</ac:parameter>";
                newContent = newContent.replace(matcher.group("endTag"), idParameter + matcher.group("endTag"));
                // Every identical copy of the matched macro text is rewritten, not only the one
                // found. Quoting keeps regex and replacement metacharacters in the markup literal.
                content = content.replaceAll(Pattern.quote(matcher.group()), Matcher.quoteReplacement(newContent));
            }
        }
        page.setBodyAsString( content );
        pageManager.saveContentEntity( page, originalPage, null );
    }

    /**
     * Scans the stored page body and counts the macros whose unescaped diagramId equals the given
     * one. A missing or empty id counts as zero, without loading the page.
     */
    private int findDuplicates( String id, String diagramId )
    {
        if ( diagramId == null || diagramId.isEmpty()) {
            return 0;
        }

        Page page = pageManager.getPage( Long.parseLong( id ) );

        String content = page.getBodyAsString();
        Matcher matcher = MACRO_PATTERN.matcher(content);

        int count = 0;
        while (matcher.find()) {
            String foundDiagramId = StringEscapeUtils.unescapeHtml(matcher.group("diagramId"));
            if (diagramId.equals(foundDiagramId)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Finds the macro whose ac:macro-id equals macroId, sets its version parameter, and sets or
     * adds its diagramId parameter. The page is saved only if such a macro was found.
     */
    private void updateAttachmentDiagramIdAndVersion( String id, String macroId, String diagramId, long attachmentVersion )
    {
        // search for the macro with the given macro id and update its version and diagramId parameters
        String macroIdAttribute = "(?xs).*ac:macro-id=[\"']" + Pattern.quote(macroId) + "[\"'].*";
        Page page = pageManager.getPage( Long.parseLong( id ) );
        String content = page.getBodyAsString();
        Matcher matcher = MACRO_PATTERN.matcher( content );

        boolean needsSave = false;

        while (matcher.find()) {
            String macroBody = matcher.group();

            // The quoted id is wrapped in .* with DOTALL, so the whole macro text matches whenever
            // the attribute appears anywhere in it.
            if ( macroBody.matches( macroIdAttribute ) )
            {
                needsSave = true;
                String attachmentVersionParameter = "<ac:parameter ac:name=\"version\">" + attachmentVersion + "</ac:parameter>";
                Matcher innerMatcher = VERSION_PARAMETER_PATTERN.matcher(macroBody);
                if (innerMatcher.find()) {
                    // replace the version param
                    macroBody = macroBody.replace(innerMatcher.group("attachmentVersion"), attachmentVersionParameter);
                } else {
                    // old version without the attachment version param
                    macroBody = macroBody.replace(matcher.group("endTag"), attachmentVersionParameter + matcher.group("endTag"));
                }

                String diagramIdParameter = "<ac:parameter ac:name=\"diagramId\">" + StringEscapeUtils.escapeXml(diagramId) + "</ac:parameter>";
                // replace the diagram id param
                innerMatcher = DIAGRAM_ID_PARAMETER_PATTERN.matcher(macroBody);
                if (innerMatcher.find()) {
                    macroBody = macroBody.replace(innerMatcher.group("diagramId"), diagramIdParameter);
                } else {
                    // old version without the diagram param
                    macroBody = macroBody.replace(matcher.group("endTag"), diagramIdParameter + matcher.group("endTag"));
                }

                // The new text replaces every exact copy of the original macro text. The scan
                // itself keeps running over the body that was read at the start.
                content = content.replaceAll(Pattern.quote(matcher.group()), Matcher.quoteReplacement(macroBody));
            }
        }

        // Skipping the save when nothing matched avoids writing a page version with no changes.
        if ( needsSave )
        {
            Page originalPage = (Page) page.clone();
            page.setBodyAsString( content );
            pageManager.saveContentEntity( page, originalPage, null );
        }
    }

    /**
     * Updates the version parameter of every macro that references diagramId. Any such macro that
     * has no ac:macro-id attribute is given a newly generated one.
     */
    private void updateAttachmentVersion( String id, String diagramId, long attachmentVersion )
    {
        // search for the macros with the given diagramId and update their version parameter
        final String macroIdAttribute = "(?xs).*ac:macro-id=.*";
        Page page = pageManager.getPage( Long.parseLong( id ) );
        String content = page.getBodyAsString();
        Matcher matcher = MACRO_PATTERN.matcher( content );

        boolean needsSave = false;

        while (matcher.find()) {
            String foundDiagramId = StringEscapeUtils.unescapeHtml(matcher.group("diagramId"));
            if (diagramId.equals(foundDiagramId)) {
                String macroBody = matcher.group();
                needsSave = true;
                String attachmentVersionParameter = "<ac:parameter ac:name=\"version\">" + attachmentVersion + "</ac:parameter>";
                Matcher versionParameterMatcher = VERSION_PARAMETER_PATTERN.matcher(macroBody);
                if (versionParameterMatcher.find()) {
                    // replace the version param
                    macroBody = macroBody.replace(versionParameterMatcher.group("attachmentVersion"), attachmentVersionParameter);
                } else {
                    // old version wihout the version param
                    macroBody = macroBody.replace(matcher.group("endTag"), attachmentVersionParameter + matcher.group("endTag"));
                }

                // Comments mode ignores the pattern's whitespace, and DOTALL lets the check see
                // across line breaks within the macro.
                if (!macroBody.matches(macroIdAttribute)) {
                    final String macroId = new DefaultMacroIdSupplier().get().getId();

                    // The first "ac:name=" in the macro text belongs to its start tag, because the
                    // macro pattern places it before any parameter. The new attribute therefore
                    // lands on the macro element itself.
                    macroBody = macroBody.replaceFirst("ac:name=", "ac:macro-id=\"" + macroId + "\" ac:name=");
                }

                content = content.replaceAll(Pattern.quote(matcher.group()), Matcher.quoteReplacement(macroBody));
            }
        }

        if ( needsSave )
        {
            Page originalPage = (Page) page.clone();
            page.setBodyAsString( content );
            pageManager.saveContentEntity( page, originalPage, null );
        }
    }

    /**
     * Uses the standard Base64 alphabet. Input containing characters outside that alphabet throws
     * IllegalArgumentException.
     */
    private byte[] decodeBase64( String base64String )
    {
        return Base64.getDecoder().decode( base64String.getBytes() );
    }

    /*
     * Decompresses gzip data into a UTF-8 string, line by line.
     */
    private String inflate(byte[] input) throws IOException {
        // Empty or non-gzip input makes the GZIPInputStream constructor throw an IOException, so
        // callers must handle both failure kinds.
        String result = "";

        try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(input))) {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipStream, StandardCharsets.UTF_8));
            String line = bufferedReader.readLine();

            while (line != null) {
                // Reading by line and appending '\n' turns "\r\n" line ends into "\n". It also
                // leaves a trailing newline on any non-empty result.
                stringBuilder.append(line).append('\n');
                line = bufferedReader.readLine();
            }

            result = stringBuilder.toString();
        }

        return result;
    }

    /**
     * Writes a one-line JSON object and closes the stream. The cause is escaped with escapeJava,
     * while additionalInformation is appended as it is and must already be valid JSON members. For
     * example, ("error", "x", null) yields {"result":"error", "cause":"x"}.
     */
    private void sendResponse( HttpServletResponse resp, String result, String cause, String additionalInformation )
    {
        ServletOutputStream outputStream;
        try {
            resp.setContentType("text/plain");
            outputStream = resp.getOutputStream();
            final StringBuilder response = new StringBuilder();
            response.append("{\"result\":\"").append(result).append("\"");
            if (cause != null) {
                response.append(", \"cause\":\"").append(StringEscapeUtils.escapeJava(cause)).append("\"");
            }
            if (additionalInformation != null) {
                response.append(", ").append(additionalInformation);
            }
            response.append("}");

            outputStream.print(response.toString());
            outputStream.flush();
            outputStream.close();
        } catch (IOException iox) {
            log.error("Could not send response", iox);
        }
    }

    /**
     * Reports the stored diagram id and attachment version. The version is written as a JSON
     * string, not a number.
     */
    private void sendSuccess( HttpServletResponse resp, String diagramId, int version )
    {
        ServletOutputStream outputStream;
        try {
            resp.setContentType("text/plain");
            outputStream = resp.getOutputStream();
            String response = "{\"result\":\"success\", \"diagramId\":\"" + StringEscapeUtils.escapeJava(diagramId) + "\", \"version\":\"" + version + "\"}";
            outputStream.print(response);
            outputStream.flush();
            outputStream.close();
        }
        catch (IOException iox)
        {
            log.error("Could not send success response", iox);
        }
    }

    /**
     * Renders the macro as storage-format markup with the given macro id and saves it into the
     * page body, alongside a clone of the unchanged page.
     */
    private void addMacroToPage( GraphityMacroBody macro, String macroId, long pageId, boolean bottom ) throws IllegalAccessException
    {
        Page page = pageManager.getPage(pageId);
        final Page originalPage = (Page) page.clone();

        String contentToAdd = macro.getConfluence6String( macroId );
        String bodyAsString = page.getBodyAsString();
        String content = createPageContent( bottom, bodyAsString, contentToAdd );

        page.setBodyAsString(content);
        pageManager.saveContentEntity(page, originalPage, null);
    }

    /**
     * Bodies that start with a layout get the macro in a new single-cell section, placed right
     * after the opening layout tag or right before its closing tag. String.replace changes every
     * occurrence of that tag.
     */
    private String createPageContent( boolean bottom, String body, String macro )
    {
        if ( body.startsWith( "<ac:layout>" ) )
        {
            final String section = "<ac:layout-section ac:type=\"single\"><ac:layout-cell><p>" + macro + "</p></ac:layout-cell></ac:layout-section>";
            if ( bottom )
            {
                return body.replace( "</ac:layout>", section + "</ac:layout>" );
            }
            else
            {
                return body.replace( "<ac:layout>", "<ac:layout>" + section );
            }
        }
        else
        {
            // Without a layout, the macro is simply concatenated. For example, the body "<p>x</p>"
            // with bottom set becomes "<p>x</p>" followed by the macro.
            return bottom ? body + macro : macro + body;
        }
    }

    /**
     * Writes data as a new version of the named attachment, or as a new attachment if none exists
     * yet, and tags it with the "Graphity" label. Callers read the resulting version number from
     * the returned object.
     */
    private Attachment saveAttachment(String name, ContentEntityObject ceo, byte[] data, String comment, String contentType) throws IOException {
        Attachment attachment;
        Attachment previousVersion = attachmentManager.getAttachment( ceo, name );
        // The existing attachment is changed in place, while its clone keeps the prior state as
        // the previous version handed to the save.
        if (previousVersion != null) {
            attachment = previousVersion;
            previousVersion = (Attachment) previousVersion.clone();
        } else {
            attachment = new Attachment();
            ceo.addAttachment( attachment );
        }
        attachment.setVersionComment(comment);
        attachment.setMediaType( contentType );
        attachment.setContainer( ceo );
        attachment.setFileName( name );
        attachment.setFileSize( data.length );
        labelManager.addLabel( attachment, new Label("Graphity") );
        attachmentManager.saveAttachment( attachment, previousVersion, new ByteArrayInputStream(data) );
        return attachment;
    }
}
