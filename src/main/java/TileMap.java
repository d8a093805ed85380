/*
 * Loads tile layers from a map resource and draws them two ways: drawLayer paints the tiles under
 * the camera straight to a Graphics, while an off-screen buffer one view plus two tiles in size
 * follows viewX and viewY by repainting single columns and rows into wrapping slots. moveCamera
 * reacts to the direction code set by Player2 (10 up, 20 down, 30 left, 40 right), moving cameraX
 * or cameraY and scrolling the buffer view by the same amount. loadMap must run first; with render
 * set it builds the buffer and replays scrolling up to the camera.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private final int bufferWidth;
    private final int bufferHeight;
    private final int bufferColumns;
    private final int bufferRows;
    private final int viewWidth;
    private final int viewHeight;
    /**
     * Slack of two tiles: the view may run this far past the buffer start before a column or row
     * is repainted.
     */
    private final int margin;
    /**
     * Tiles per sheet row; tile value v sits at sheet column (v - 1) % tilesPerRow and row (v - 1)
     * / tilesPerRow, so with 8 per row value 11 is column 2, row 1.
     */
    private int tilesPerRow;
    private int maxScrollX;
    private int maxScrollY;
    public int tileSize;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    /**
     * Map pixel of the buffer's first column and row; their slot inside bufferImage wraps modulo
     * the buffer size.
     */
    public int bufferOffsetX;
    public int bufferOffsetY;
    private Image bufferImage;
    private Graphics bufferGraphics;
    public Image tileImage;
    public byte[][][] tileLayers;
    public int cameraX;
    public int cameraY;
    public int step;
    public byte layer;
    public byte direction;

    public TileMap(int width, int height, int tileSize, int step) {
        this.layer = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        this.step = step;
        this.tileSize = tileSize;
        this.margin = tileSize << 1;

        // round the view size up to whole tiles
        int coveredWidth;
        // With a 180-pixel view and 16-pixel tiles this stops at 192, giving a 224-pixel buffer of
        // 14 columns.
        for (coveredWidth = 0; coveredWidth < width; coveredWidth += tileSize) {
        }

        this.bufferWidth = margin + coveredWidth;

        int coveredHeight;
        for (coveredHeight = 0; coveredHeight < height; coveredHeight += tileSize) {
        }

        this.bufferHeight = margin + coveredHeight;
        this.bufferColumns = bufferWidth / tileSize;
        this.bufferRows = bufferHeight / tileSize;
    }

    private void resetView() {
        maxScrollX = mapWidth * tileSize - viewWidth;
        maxScrollY = mapHeight * tileSize - viewHeight;
        renderAll();
    }

    private void renderAll() {
        bufferGraphics.setColor(0);
        // Buffer cell (row, col) gets the map cell at the same place, so the buffer starts aligned
        // with the map origin; cells past the map edge get offset 0, the sheet's top-left tile.
        bufferGraphics.fillRect(0, 0, mapWidth << 4, mapHeight << 4);

        for(int row = 0; row < bufferRows; ++row) {
            for(int col = 0; col < bufferColumns; ++col) {
                int sourceX = tileOffsetX(row, col);
                int sourceY = tileOffsetY(row, col);
                int x = col * tileSize;
                int y = row * tileSize;
                bufferGraphics.setClip(x, y, tileSize, tileSize);
                // Drawing the sheet shifted by the tile's sheet offset under a one-tile clip
                // copies just that tile.
                bufferGraphics.drawImage(tileImage, x - sourceX, y - sourceY, 0);
            }
        }

    }

    private void scrollBy(int deltaX, int deltaY) {
        deltaX += viewX;
        deltaY += viewY;
        // A negative target is dropped; past maxScrollX only viewX is clamped and the Y change is
        // lost that call; past maxScrollY viewY is clamped.
        if (deltaX >= 0 && deltaY >= 0) {
            if (deltaX > maxScrollX) {
                viewX = maxScrollX;
            } else if (deltaY > maxScrollY) {
                viewY = maxScrollY;
            } else {
                scrollTo(deltaX, deltaY);
            }
        }
    }

    private void scrollTo(int x, int y) {
        viewX = x;
        viewY = y;
        int col;
        // When the view runs more than margin past the buffer start, the next map column is
        // painted into the slot the leftmost column used and the start moves one tile right; at
        // most one column and one row change per call.
        if (x > bufferOffsetX + margin && (col = nextColumn()) < mapWidth) {
            drawColumn(col, bufferRow(), rowsToWrap(), offsetX(), offsetY());
            bufferOffsetX += tileSize;
        }

        // Moving left steps the start back first, then repaints the column for that slot.
        if (x < bufferOffsetX) {
            bufferOffsetX -= tileSize;
            drawColumn(bufferColumn(), bufferRow(), rowsToWrap(), offsetX(), offsetY());
        }

        int row;
        if (y > bufferOffsetY + margin && (row = nextRow()) < mapHeight) {
            drawRow(bufferColumn(), row, columnsToWrap(), offsetX(), offsetY());
            bufferOffsetY += tileSize;
        }

        if (y < bufferOffsetY) {
            bufferOffsetY -= tileSize;
            drawRow(bufferColumn(), bufferRow(), columnsToWrap(), offsetX(), offsetY());
        }

    }

    private int tileOffsetX(int row, int col) {
        return row < mapHeight && col < mapWidth ? ((tileLayers[layer][row][col] - 1) % tilesPerRow) * tileSize : 0;
    }

    private int tileOffsetY(int row, int col) {
        return row < mapHeight && col < mapWidth ? ((tileLayers[layer][row][col] - 1) / tilesPerRow) * tileSize : 0;
    }

    private void drawColumn(int column, int startRow, int wrapRows, int offsetX, int offsetY) {
        int row;
        int sourceX;
        int sourceY;
        for(row = 0; row < wrapRows; ++row) {
            sourceX = tileOffsetX(startRow + row, column);
            sourceY = tileOffsetY(startRow + row, column);
            int yOffset = (row * tileSize) + offsetY;
            bufferGraphics.setClip(offsetX, yOffset, tileSize, tileSize);
            bufferGraphics.drawImage(tileImage, offsetX - sourceX, yOffset - sourceY, 0);
        }

        // The first wrapRows map rows fill from offsetY to the buffer bottom, the rest wrap to the
        // top: with 13 buffer rows and bufferOffsetY 48, rowsToWrap is 10, so rows 0 to 9 land at
        // y 48 to 192 and rows 10 to 12 at y 0 to 32.
        for(row = wrapRows; row < bufferRows; ++row) {
            sourceX = tileOffsetX(startRow + row, column);
            sourceY = tileOffsetY(startRow + row, column);
            int yOffset = (row - wrapRows) * tileSize;
            bufferGraphics.setClip(offsetX, yOffset, tileSize, tileSize);
            bufferGraphics.drawImage(tileImage, offsetX - sourceX, yOffset - sourceY, 0);
        }

    }

    private void drawRow(int startColumn, int row, int wrapColumns, int offsetX, int offsetY) {
        int col;
        int sourceX;
        int sourceY;
        for(col = 0; col < wrapColumns; ++col) {
            sourceX = tileOffsetX(row, startColumn + col);
            sourceY = tileOffsetY(row, startColumn + col);
            int xOffset = (col * tileSize) + offsetX;
            bufferGraphics.setClip(xOffset, offsetY, tileSize, tileSize);
            bufferGraphics.drawImage(tileImage, xOffset - sourceX, offsetY - sourceY, 0);
        }

        for(col = wrapColumns; col < bufferColumns; ++col) {
            sourceX = tileOffsetX(row, startColumn + col);
            sourceY = tileOffsetY(row, startColumn + col);
            int offset = (col - wrapColumns) * tileSize;
            bufferGraphics.setClip(offset, offsetY, tileSize, tileSize);
            bufferGraphics.drawImage(tileImage, offset - sourceX, offsetY - sourceY, 0);
        }

    }

    private int bufferColumn() {
        return bufferOffsetX / tileSize;
    }

    private int bufferRow() {
        return bufferOffsetY / tileSize;
    }

    private int offsetX() {
        return bufferOffsetX % bufferWidth;
    }

    private int offsetY() {
        return bufferOffsetY % bufferHeight;
    }

    private int nextColumn() {
        // First map column not yet buffered: offset 32 with a 208-pixel buffer gives (32 + 208) /
        // 16 = 15.
        return (bufferOffsetX + bufferWidth) / tileSize;
    }

    private int nextRow() {
        return (bufferOffsetY + bufferHeight) / tileSize;
    }

    private int rowsToWrap() {
        return (bufferHeight - bufferOffsetY % bufferHeight) / tileSize;
    }

    private int columnsToWrap() {
        return (bufferWidth - bufferOffsetX % bufferWidth) / tileSize;
    }

    private void fillHorizontal() {
        // Replays scrolling from 0 to cameraX in step increments so the buffer matches the camera;
        // step must be positive or the loop never ends.
        for(int i = 0; i < cameraX; i += step) {
            scrollBy(step, 0);
        }

    }

    private void fillVertical() {
        for(int i = 0; i < cameraY; i += step) {
            scrollBy(0, step);
        }

    }

    public final void loadMap(String mapPath, Image tileImage, int layers, boolean render) {
        InputStream inputStream = null;
        mapHeight = 0;
        mapWidth = 0;
        tileLayers = null;
        // A null tile image keeps the current sheet.
        if (tileImage != null) {
            this.tileImage = null;
        }

        try {
            inputStream = getClass().getResourceAsStream("/" + mapPath);
            DataInputStream dataStream = new DataInputStream(inputStream);
            byte[] header = new byte[2];
            dataStream.read(header);
            // Header bytes are signed, so each map side holds at most 127 tiles.
            mapWidth = header[0];
            mapHeight = header[1];
            byte[] mapData = new byte[(mapWidth * mapHeight * layers) + 2];
            dataStream.read(mapData, 2, mapWidth * mapHeight * layers);
            tileLayers = new byte[layers][mapHeight][mapWidth];

            for (byte layerIndex = 0; layerIndex < layers; ++layerIndex) {
                for (int row = 0; row < mapHeight; ++row) {
                    for (int col = 0; col < mapWidth; ++col) {
                        // Layers follow one another, each row by row: on a 20 by 15 map, layer 1,
                        // row 2, column 3 is at 2 + 3 + 40 + 300 = 345, the two leading slots
                        // matching the header.
                        tileLayers[layerIndex][row][col] = mapData[2 + col + row * mapWidth + (layerIndex * mapWidth * mapHeight)];
                    }
                }
            }

            // A given sheet is installed only after parsing, so if reading fails first, tileImage
            // stays null.
            if (this.tileImage == null && tileImage != null) {
                this.tileImage = tileImage;
                this.tilesPerRow = (this.tileImage.getWidth() / tileSize);
            }

            dataStream.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("map.load");
            try {
                inputStream.close();
            } catch (Exception closeFailed) {
            }
        }

        if (render) {
            // The buffer and its Graphics are made once and reused for later maps.
            if (this.bufferImage == null) {
                this.bufferImage = Image.createImage(bufferWidth, bufferHeight);
            }

            if (this.bufferGraphics == null) {
                this.bufferGraphics = this.bufferImage.getGraphics();
            }

            resetView();
            fillHorizontal();
            fillVertical();
        }
    }

    public final void drawLayer(Graphics graphics, int offsetX, int offsetY, int layer) {
        // one extra row/column is drawn unless the camera sits at the map edge
        int extraRow = 1;
        int extraColumn = 1;
        // No extra column when the camera sits at the right map edge or the map width equals the
        // view.
        if (cameraX == (mapWidth << 4) - viewWidth || (mapWidth << 4) - viewWidth == 0) {
            extraColumn = 0;
        }

        if (cameraY == (mapHeight << 4) - viewHeight || (mapHeight << 4) - viewHeight == 0) {
            extraRow = 0;
        }

        // With cameraX 24, a 176-pixel view and 16-pixel tiles, columns 1 to 12 are visited.
        for(int row = cameraY / tileSize; row < ((cameraY + viewHeight) / tileSize) + extraRow; ++row) {
            for(int col = cameraX / tileSize; col < ((cameraX + viewWidth) / tileSize) + extraColumn; ++col) {
                if (row >= 0 && col >= 0 && row < mapHeight && col < mapWidth && tileLayers[layer][row][col] != 0) {
                    graphics.setClip((col * tileSize) - cameraX + offsetX, (row * tileSize) - cameraY + offsetY, tileSize, tileSize);
                    if (tileImage != null) {
                        graphics.drawImage(tileImage, ((col * tileSize) - cameraX + offsetX) - (((tileLayers[layer][row][col] - 1) % tilesPerRow) * tileSize), ((row * tileSize) - cameraY + offsetY) - (((tileLayers[layer][row][col] - 1) / tilesPerRow) * tileSize), 0);
                    }
                }
            }
        }

        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    public final void moveCamera(int amount, int screenWidth, int screenHeight, boolean autoReset) {
        int threshold = 0;
        // With autoReset the camera stops one amount short of each map edge.
        if (autoReset) {
            threshold = amount;
        }

        switch(direction) {
        case 10:
            if (cameraY > threshold) {
                cameraY -= amount;
            }

            scrollBy(0, -amount);
            return;
        case 20:
            // On a 480-pixel map with a 208-pixel screen and amount 8, cameraY grows to 272 and
            // stops, as 480 - 272 is not above 208; the buffer scroll runs even when the camera
            // did not move.
            if (mapHeight * tileSize - cameraY - threshold > screenHeight) {
                cameraY += amount;
            }

            scrollBy(0, amount);
            return;
        case 30:
            if (cameraX > threshold) {
                cameraX -= amount;
            }

            scrollBy(-amount, 0);
            return;
        case 40:
            if (mapWidth * tileSize - cameraX - threshold > screenWidth) {
                cameraX += amount;
            }

            scrollBy(amount, 0);
            return;
        default:
            return;
        }
    }
}
