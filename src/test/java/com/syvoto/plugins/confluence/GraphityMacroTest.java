/*
 * Renders the graphity macro on page 1 with chosen parameters and checks the HTML of the view
 * action: the container and image styles in PDF export, the alignment and float styles, the
 * version attributes, and the placeholder shown without a valid licence. Before each test the same
 * diagram id is saved twice, so the latest version is 2 and pinned versions can be compared with
 * it.
 */
package com.syvoto.plugins.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.util.Option;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The size, alignment and version rules of the macro, seen on the rendered page. */
class GraphityMacroTest extends HostTestSupport {
  @BeforeEach
  void saveTwoVersions() throws Exception {
    // Each save under the same id adds a version: the first gives 1, the second gives 2.
    saveDiagram("diagramId", "d1");
    saveDiagram("diagramId", "d1");
  }

  /**
   * Writes a macro named "Flow" with macro id m1 as page 1's body, adding each name/value pair
   * from params as a parameter. It then fetches the view page with outputQuery appended, for
   * example "&outputType=pdf".
   */
  private String render(String outputQuery, String... params) throws Exception {
    StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"graphity\" ac:macro-id=\"m1\"><ac:parameter ac:name=\"name\">Flow</ac:parameter>");
    // params must hold name/value pairs; an odd count would index past the end.
    for (int i = 0; i < params.length; i += 2) {
      macro.append("<ac:parameter ac:name=\"").append(params[i]).append("\">").append(params[i + 1]).append("</ac:parameter>");
    }
    setBody(1, macro.append("</ac:structured-macro>").toString());
    return get("user", "/pages/viewpage.action?pageId=1" + outputQuery);
  }

  /**
   * Returns the width and height of the first two style attributes: the container first, then the
   * image.
   */
  private String exportSizes(String... params) throws Exception {
    String html = render("&outputType=pdf", params);
    int container = html.indexOf("style=\"width: ");
    int image = html.indexOf("style=\"width: ", container + 1);
    // The offset of 14 skips the text `style="width: `, and each part ends at the semicolon after
    // "height", for example "800.0px; height: auto | 100%; height: auto".
    return html.substring(container + 14, html.indexOf(';', html.indexOf("height", container))) + " | "
        + html.substring(image + 14, html.indexOf(';', html.indexOf("height", image)));
  }

  @Test
  void sizesTheExportedImageToItsContainer() throws Exception {
    // With no size, the container takes the stored image width of 800 and height auto.
    assertEquals("800.0px; height: auto | 100%; height: auto", exportSizes("diagramId", "d1"));
    // A width of 300 gives a height of 300 * 400 / 800 = 150 from the 800x400 image. The next case
    // works the other way: a height of 100 gives a width of 200.
    assertEquals("300.0px; height: 150.0px | 100%; height: auto", exportSizes("diagramId", "d1", "width", "300px"));
    assertEquals("200.0px; height: 100.0px | 100%; height: auto", exportSizes("diagramId", "d1", "height", "100px"));
    // When both sizes are given, they are kept. A 300x300 box is narrower than the image's 2:1, so
    // the image fills the width; a 900x300 box is wider, so it fills the height.
    assertEquals("300px; height: 300px | 100%; height: auto", exportSizes("diagramId", "d1", "width", "300px", "height", "300px"));
    assertEquals("900px; height: 300px | auto; height: 100%", exportSizes("diagramId", "d1", "width", "900px", "height", "300px"));
    // A percent width is not used in export, so the container falls back to the image's 800 and
    // height auto.
    assertEquals("800.0px; height: auto | 100%; height: auto", exportSizes("diagramId", "d1", "width", "50%", "height", "300px"));
    // Outside export, the typed width is kept as written and the height stays auto.
    assertTrue(render("", "diagramId", "d1", "width", "300px").contains("style=\"width: 300px; height: auto;\""));
  }

  @Test
  void alignsAndFloatsTheDiagram() throws Exception {
    // Center with float gives auto margins, and float alone floats left. In PDF the float follows
    // the alignment and adds a white background and black text. On mobile the container gets
    // text-align instead of a float.
    assertTrue(render("", "diagramId", "d1", "align", "center", "float", "true").contains("height: auto; margin: 0 auto;\""));
    assertTrue(render("", "diagramId", "d1", "float", "true").contains("height: auto; float: left;\""));
    assertTrue(render("&outputType=pdf", "diagramId", "d1", "align", "right", "float", "true").contains("height: auto; float: right; background-color: #FFF; color: black;\""));
    String mobile = render("&outputDeviceType=mobile", "diagramId", "d1", "align", "right", "float", "true");
    assertTrue(mobile.contains("class=\"graphity-macro graphity-mobile\" id=\"id-1\" style=\"text-align: right;\""));
  }

  @Test
  void showsThePinnedVersionOrTheLatest() throws Exception {
    String pinned = render("", "diagramId", "d1", "version", "1");
    // Pinning version 1 of 2 renders version 1 with an empty mismatch attribute. Pinning 5, beyond
    // the latest, puts 5 in data-version-mismatch.
    assertTrue(pinned.contains("data-diagram-version=\"1\"") && pinned.contains("data-latest-diagram-version=\"2\" data-version-mismatch=\"\""));
    assertTrue(render("", "diagramId", "d1", "version", "5").contains("data-latest-diagram-version=\"2\" data-version-mismatch=\"5\""));
    // An unknown diagram id shows the not-found error with the macro's name, even when a version
    // is given.
    String missing = render("", "diagramId", "d9", "version", "3");
    assertTrue(missing.contains("graphity-error\">The diagram Flow was not found."), missing);
    // Version 0 renders the empty-diagram marker.
    assertTrue(render("", "diagramId", "d1", "version", "0").contains("graphity-empty-diagram"));
    // The display format "image" yields an empty data-display-format. Without the parameter it is
    // "interactive" with links on.
    assertTrue(render("", "diagramId", "d1", "display-format", "image").contains("data-display-format=\"\""));
    assertTrue(render("", "diagramId", "d1").contains("data-display-format=\"interactive\" data-links=\"true\""));
  }

  @Test
  void showsAPlaceholderWithoutAValidLicence() throws Exception {
    // This stub replaces the valid licence set up in the base class. It takes effect on the next
    // request, even though the host is already running.
    when(license.getError()).thenReturn(Option.some(LicenseError.EXPIRED));
    String display = render("", "diagramId", "d1");
    assertTrue(display.contains("style=\"width: auto; height: auto; background-color: #FFF; color: black;\""));
    assertTrue(display.contains("The diagram Flow can not be shown: Graphity has no valid license."));
    // In PDF export the macro then adds nothing: the page ends straight after the heading.
    assertTrue(render("&outputType=pdf", "diagramId", "d1").endsWith("<h1>Diagrams</h1>\n\n</body></html>"));
  }
}
