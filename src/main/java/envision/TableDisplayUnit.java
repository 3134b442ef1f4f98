/*
 * Draws a grid of text cells with a thick outer frame and light grid lines. Each column is sized
 * from its widest cell and each row from the font's line height. Rows are stored as copied string
 * lists, and every row must have the first row's length. Every size method reads the FontMetrics
 * cached in drawContent, so before the first draw getSize reports only the frame width plus two
 * pixels of padding per column, with zero row height. setFont clears that cache so the next draw
 * measures again, and contains and getShape follow from getSize and the superclass anchor.
 */
package envision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableDisplayUnit extends RectangularDisplayUnit {
    private static final int STROKE_CAP = BasicStroke.CAP_ROUND;
    private static final int STROKE_JOIN = BasicStroke.JOIN_ROUND;

    private Font tableFont = new Font(Font.DIALOG_INPUT, Font.PLAIN, 12);
    private Color frameColor = Color.GRAY;
    private BasicStroke frameStroke = new BasicStroke(3f, STROKE_CAP, STROKE_JOIN);
    private BasicStroke gridStroke = new BasicStroke(1f, STROKE_CAP, STROKE_JOIN);

    /**
     * Null until the first draw, and null again after setFont; while it is null, text widths and
     * row height count as zero.
     */
    private FontMetrics fontMetrics;
    /**
     * Each inner list is a copy of one row, and every row has the first row's length, which fixes
     * columnCount.
     */
    private final List<List<String>> rows = new ArrayList<>();

    public TableDisplayUnit(String[][] tableData, Point center) {
        super(center);
        setTableData(tableData);
    }

    @Override
    protected void drawContent(RenderingContext context) {
        Graphics2D graphics = context.graphics;
        // Backups.
        Font originalFont = graphics.getFont();
        Color originalColor = graphics.getColor();
        try{
            // Configurations
            graphics.setFont(tableFont);
            graphics.setColor(Color.BLACK);
            // Metrics are cached from the font active on the first draw after creation or setFont,
            // and reused by every size computation after that.
            if(fontMetrics == null){
                fontMetrics = graphics.getFontMetrics();
            }
            // The frame stroke width (3 by default) also serves as the left text inset and as the
            // gap above each baseline, so text clears the frame line.
            int frameInset = (int) frameStroke.getLineWidth();
            int[] columnWidths = computeColumnWidths();
            int x0 = frameInset;
            int textInset = frameInset;
            int ascent = fontMetrics.getAscent();
            // Draw cells and grid-lines.
            int columnOffset = 0;
            Point topLeft = getTopLeft(); // (x, y) of top-left corner
            Dimension size = getSize();
            int[] rowYs = new int[rows.size()];
            for (int r = 0; r < rows.size(); r++) { // Compute y of top-left corner of cell.
                rowYs[r] = topLeft.y + r * rowHeight();
            }
            // x is the left text edge of column c: the frame inset plus the widths of earlier
            // columns. For example, widths 30 and 20 put the third column at topLeft.x + 53.
            for (int c = 0; c < columnCount(); c++) {
                int x = topLeft.x + columnOffset + x0;
                for (int r = 0; r < rows.size(); r++) {
                    int baseline = rowYs[r] + ascent + textInset;
                    graphics.drawString(rows.get(r).get(c), x, baseline);
                }
                columnOffset += columnWidths[c];
                // Column 0 gets no divider because the frame draws its left side. Every later
                // column gets a full-height light line at its own left text edge, with stroke and
                // color saved and restored around it.
                if(c > 0) {
                    Stroke savedStroke = graphics.getStroke();
                    Color savedColor = graphics.getColor();
                    graphics.setStroke(gridStroke);
                    graphics.setColor(Color.LIGHT_GRAY);
                    graphics.drawLine(x, topLeft.y, x, topLeft.y + size.height);
                    graphics.setStroke(savedStroke);
                    graphics.setColor(savedColor);
                }
            }
            // Horizontal grid-lines.
            Stroke outerStroke = graphics.getStroke();
            graphics.setColor(Color.LIGHT_GRAY);
            // Row dividers start at row 1 and sit textInset below each row's top, matching the
            // offset used for the text.
            for(int r = 1; r < rows.size(); r++){
                graphics.setStroke(gridStroke);
                graphics.drawLine(topLeft.x, rowYs[r] + textInset, topLeft.x + size.width, rowYs[r] + textInset);
            }
            // Frame
            graphics.setStroke(frameStroke);
            graphics.setColor(frameColor);
            graphics.drawRect(topLeft.x, topLeft.y, size.width, size.height);
            graphics.setStroke(outerStroke);
        }finally{
            // Restore
            graphics.setFont(originalFont);
            graphics.setColor(originalColor);
        }
    }

    @Override
    public boolean contains(int x, int y) {
        Point topLeft = getTopLeft();
        Point bottomRight = getBottomRight();
        // Both bounds are inclusive, so points on the right and bottom edges count as inside.
        return topLeft.x <= x && x <= bottomRight.x && topLeft.y <= y && y <= bottomRight.y;
    }

    @Override
    public Dimension getSize() {
        return new Dimension(computeWidth(),computeHeight());
    }

    private int computeWidth() {
        int width = (int) frameStroke.getLineWidth();
        for (int c = 0; c < columnCount(); c++) {
            width += computeColumnWidth(c);
        }
        return width;
    }

    /**
     * Returns the widest cell in the column plus two; cells 14 and 28 pixels wide give 30. column
     * must be below columnCount, since every row is indexed with it.
     */
    private int computeColumnWidth(int column) {
        int maxWidth = 0;
        for (int r = 0; r < rows.size(); r++) {
            maxWidth = Math.max(maxWidth, measureTextWidth(rows.get(r).get(column)));
        }
        // text-width + left-padding + right-padding.
        return maxWidth + 1 + 1;
    }

    private int measureTextWidth(String text){
        return fontMetrics == null ? 0 : fontMetrics.stringWidth(text);
    }

    /**
     * Row height times row count plus one frame width; two rows of height 15 with the default
     * 3-pixel frame give 33.
     */
    private int computeHeight() {
        return rowHeight() * rows.size() + (int) frameStroke.getLineWidth();
    }

    private int[] computeColumnWidths(){
        int[] widths = new int[columnCount()];
        for(int c = 0; c < widths.length; c++){
            widths[c] = computeColumnWidth(c);
        }
        return widths;
    }

    private Point computeCellPosition(int rowIndex, int columnIndex){
        int x = computeHeight() * rowIndex;
        int y = 0;
        for(int i = 0; i < columnIndex; i++){
            y += computeColumnWidth(columnIndex);
        }
        return new Point(x, y);
    }

    private int rowHeight(){
        return fontMetrics == null ? 0 : fontMetrics.getHeight();
    }

    private int rowCount(){
        return rows.size();
    }

    /**
     * Zero for an empty table, otherwise the first row's length.
     */
    private int columnCount(){
        return rows.size() == 0 ? 0 : rows.get(0).size();
    }

    /**
     * Returns the top-left of the given row with no range check. Before the first draw rowHeight
     * is zero, so every index maps to the unit's top-left.
     */
    public Point getRowAnchorPosition(int rowIndex){
        Point topLeft = getTopLeft();
        return new Point(topLeft.x, topLeft.y + rowIndex * rowHeight());
    }

    /**
     * Clears the rows first, then appends each row through addRow. If a row has the wrong length,
     * the exception leaves the rows added before it in place.
     */
    public void setTableData(String[][] tableData){
        rows.clear();
        for(String[] row : tableData){
            addRow(row);
        }
    }

    /**
     * The first row added to an empty table sets the column count, and any later row of another
     * length throws IllegalArgumentException. The row is copied into a new list, so later writes
     * to the caller's array don't reach the table.
     */
    public void addRow(String[] row) {
        if(rows.size() > 0 && row.length != rows.get(0).size()){
            throw new IllegalArgumentException();
        }
        rows.add(new ArrayList<>(Arrays.asList(row)));
    }

    public void setFont(Font font) {
        tableFont = font;
        // The metrics are taken again from the new font on the next draw.
        fontMetrics = null;
    }

    public void setTableFrameColor(Color color) {
        frameColor = color;
    }

    @Override
    public RectangularShape getShape() {
        return new Rectangle(getTopLeft(), getSize());
    }
}
