/*
 * Checks that ModelViewMapper keeps one view for each model and one model for each view in both
 * directions, even when either side is mapped again. It also checks the EnvisionUtils helpers for
 * alpha colors, point arithmetic, arrow drawing and image copying.
 */
package envision;

import static envision.TestSupport.box;
import static envision.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collections;

import org.junit.Test;

/**
 * Jobs 19 and 20: the model-view mapper and the utilities.
 */
public class UtilitiesTest {

    @Test
    public void mapperAnswersBothWaysAfterARemap() {
        ModelViewMapper<String, ShapeDisplayUnit> mapper = new ModelViewMapper<String, ShapeDisplayUnit>();
        ShapeDisplayUnit v1 = box(0, 0, 2, null);
        ShapeDisplayUnit v2 = box(0, 0, 2, null);
        mapper.map("m", v1);
        assertEquals(v1, mapper.getView("m"));
        assertEquals("m", mapper.getModel(v1));

        // Mapping "m" again drops v1's reverse entry. Then mapping v2 to "n" drops "m", so the
        // model set holds only "n".
        mapper.map("m", v2);
        assertNull(mapper.getModel(v1));
        assertEquals(Collections.singleton(v2), mapper.getViews());
        mapper.map("n", v2);
        assertNull(mapper.getView("m"));
        assertEquals(Collections.singleton("n"), mapper.getModels());
        assertEquals("n", mapper.getModel(v2));

        mapper.clear();
        assertTrue(mapper.getViews().isEmpty() && mapper.getModels().isEmpty());
    }

    @Test
    public void utilitiesComputeColorsPointsArrowsAndCopies() {
        // Only the alpha changes, from 7 to 100. Red, green and blue stay as they were.
        assertEquals(new Color(255, 0, 0, 100), EnvisionUtils.getAlphaedColor(new Color(255, 0, 0, 7), 100));
        // Scaling (3, -3) by 0.5 gives 1.5 and -1.5. The expected (1, -1) matches truncation
        // toward zero; rounding would make the first 2.
        assertEquals(new Point(1, -1), EnvisionUtils.scale(new Point(3, -3), 0.5f));
        assertEquals(new Point(4, 6), EnvisionUtils.plus(new Point(1, 2), new Point(3, 4)));
        assertEquals(new Point(-2, -2), EnvisionUtils.minus(new Point(1, 2), new Point(3, 4)));

        // The image has no alpha channel, and its unset pixels are black. The drawn arrow is
        // expected to be exactly the red pixels of a one pixel wide vertical run from (20, 10) to
        // (20, 30).
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        EnvisionUtils.drawArrow(g, new Point(20, 20), 0, Math.PI / 2, 10);
        g.dispose();
        assertEquals(new Rectangle(20, 10, 1, 21), find(image, Color.RED));

        // The copy is ARGB and keeps its red pixel after the source is changed, so it does not
        // share the source's pixels.
        BufferedImage copy = EnvisionUtils.copyImage(image);
        assertEquals(BufferedImage.TYPE_INT_ARGB, copy.getType());
        assertEquals(image.getRGB(20, 15), copy.getRGB(20, 15));
        image.setRGB(20, 15, 0);
        assertEquals(Color.RED.getRGB(), copy.getRGB(20, 15));
    }

}
