import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {

    public static Image img;
    /**
     * The mode of the dialog box
     */
    protected static int mode = -1;
    /**
     * The lines in the title of the dialog box
     */
    private static String[] titleLines;
    /**
     * Color properties of the dialog box
     */
    private static int[] color_pro;
    /**
     * The height of the text lines
     */
    private static int height_text_lines;
    public static int save_x;
    public static int save_y;
    public static int save_width;
    public static int save_height;
    /**
     * The alignment of the dialog box
     */
    private static int align = 0;
    /**
     * The scrolling parameters of the scrolling text in the dialog box
     */
    private static boolean scrolling;
    private static int current_page_number;
    /**
     * Stores the arrow images needed by the scrolling text
     */
    private static Image arrows;
    /**
     * Indicates if the last page of scrolling text has been reached
     */
    private static boolean atEnd;
    /**
     * Indicates the number of items in the menu
     */
    private static int numMenuItems = 0;
    /**
     * Indicates the value of the currently selected menu item
     */
    protected static int selectedMenuItem = 0;
    /**
     * Variable to store the start time of the roll over text animation
     */
    private static long start_time;
    /**
     * Public storage place for menu item icons
     */
    private static Image[] menuIcons;
    /**
     * Stores the menu indexed text lines
     */
    private static String[][] menuLines;
    /**
     * Stores the status of each menu item
     */
    private static int[] menuPositions;
    private static int highestImage;

    private static int widestImage;
    /**
     * If the text has broken in character and page breaks, this stores the
     * broken text
     */
    private static String[][] pages;
    /**
     * Variable to store the maximum width available for the text wrapping
     * method
     */
    private static int maxline_width = -1;
    /**
     * The physical positioning parameters of drawing of the dialog box
     */
    private static int x = -1;
    private static int y = -1;
    private static int width = -1;
    private static int height = -1;
    private static int title_height = -1;
    private static int title_y = -1;
    private static int fill = -1;
    /**
     * Override colors for the text, the background and the border
     */
    private static int[] toc = new int[3];
    private static Font fmt;
    private static Font fmp;
    /**
     * The inline images of the wrapped text
     */
    private static Image[] inline_images;

    private static boolean single;

    /**
     * Initializes the dialog box and its properties
     *
     * @param colors The color properties of the dialog box
     */
    public static final void init(int colors[]) {
        fmt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fmp = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        height_text_lines = f.getHeight() + 4;
        color_pro = colors;

        arrows = Resources.loadImage(1);
        SaveStore.repaintNeeded = true;
    }

    /**
     * Paints the dialog box on the canvas
     *
     * @param g The graphics context to paint the dialog box onto
     */
    public static final void paint(Graphics g) {
        switch (mode) {
            case 2:
                paintText(g);
                break;
            case 1:
                paintMenu(g);
                break;
            case 3:
                paintPanel(g);
                break;
        }
        // repaintNeeded is cleared after every frame. Drawing guarded by it only happens on the
        // first paint after one of the show, set or scroll methods sets it again.
        SaveStore.repaintNeeded = false;
    }

    /**
     * Shows a menu in the dialog box
     *
     * @param nm The number of items in the menu
     */
    public static final void showMenu(int nm, Image i, String name, int alig, int x, int y, int w, int h, String notice) {
        // Cleared before reset as well. addItem depends on the count starting at 0 for a new menu.
        numMenuItems = 0;
        reset();
        // The arrays have a fixed size of nm, so addItem accepts indexes 0..nm-1 only.
        menuIcons = new Image[nm];
        menuLines = new String[nm][];
        menuPositions = new int[nm];
        DialogBox.x = x;
        DialogBox.y = y;
        width = w;
        height = h;
        mode = 1;
        align = alig;
        layout(i, name, notice);
        start_time = 0;
        SaveStore.repaintNeeded = true;
    }

    /**
     * Shows a text message in the dialog box
     */
    public static final void showMessage(Image i, String name, int alig, int x, int y, int w, int h, String notice) {
        reset();
        mode = 2;
        DialogBox.x = x;
        DialogBox.y = y;
        width = w;
        height = h;
        fill = 255;
        align = alig;
        layout(i, name, notice);
        maxline_width = width - 32 - 0;
        SaveStore.repaintNeeded = true;
    }

    /**
     * Shows a framed panel for text
     */
    public static final void showPanel(int x, int y, int w, int h, int f, int alig, int[] toc1) {
        reset();
        DialogBox.mode = 3;
        width = w;
        height = h;
        fill = f;
        align = alig;
        DialogBox.x = x;
        DialogBox.y = y;

        // The panel is clipped so it never extends past the right or bottom edge of the canvas.
        width = Math.min(width, GameMIDlet.DISPLAY_CANVAS_WIDTH - DialogBox.x);
        height = Math.min(height, GameMIDlet.DISPLAY_CANVAS_HEIGHT - DialogBox.y);
        maxline_width = width - 16 - 0;

        // Only the first three entries are copied: text, background and border. Without an array,
        // all three stay -1, which means the color_pro colors are used.
        if (toc1 != null) {
            for (int l = 0; l < 3; l++) {
                toc[l] = toc1[l];
            }
        }
       
        SaveStore.repaintNeeded = true;
        // The panel geometry is kept in save_* only when SaveStore.getLimit() is 1.
        if (SaveStore.getLimit() == 1) {
            save_x = x;
            save_y = y;
            save_width = w;
            save_height = h;
        }
    }

    /**
     * Hides the dialog box
     */
    public static final void hide() {
        reset();
        SaveStore.repaintNeeded = true;
    }

    /**
     * Adds an item to the dialog box
     *
     * @param index The index in menuIcons, menuLines and menuPositions to
     * store it
     * @param i The image to paint
     * @param name The name of the item
     * @param status The status of the item, 2 marks it disabled
     */
    public static final void addItem(int index, Image i, String name, int status) {
        if (mode == 1) {
            if (i != null) {
                highestImage = Math.max(highestImage, i.getHeight());
                widestImage = Math.max(widestImage, i.getWidth());
            }

            // Update the number of menu items
            if (index + 1 > numMenuItems) {
                numMenuItems++;
            }

            if (i != null) {
                menuIcons[index] = i;
            }

            // Wrapped with the widest icon seen so far. Items added before a wider icon keep their
            // longer, earlier wrap.
            menuLines[index] = wrap(name, width - 24 - widestImage, fmp);
            menuPositions[index] = status;
        }
    }

    /**
     * Sets the scrolling dialog message by breaking it into pages of multiple
     * lines. It is painted from the first page
     *
     * @param name The message to break
     */
    public static final void setText(String name) {
        // Each page leaves 36 + 16 pixels of the box height for the frame and the arrows. This
        // call also replaces inline_images with the images of this message.
        pages = wrapLines(name, height - 36 - 16, maxline_width, fmp);

        // A single page turns scrolling off and is at its end from the start. Several pages start
        // on the first page with scrolling on.
        current_page_number = 0;
        if (pages.length > 1) {
            scrolling = true;
            atEnd = false;
        } else {
            scrolling = false;
            atEnd = true;
        }
        SaveStore.repaintNeeded = true;
    }

    /**
     * Sets the scrolling page number for a multi-paged text dialog box
     *
     * @param status The number of pages to move
     */
    public static final void scroll(int status) {
        if (scrolling) {
            // Increase the page number, do a check for allowable ranges
            current_page_number += status;
            current_page_number = Math.max(0, current_page_number);
            current_page_number = Math.min(pages.length - 1, current_page_number);
            atEnd = (current_page_number == pages.length - 1);
        }
        SaveStore.repaintNeeded = true;
        // The menu selection is taken from SaveStore.selectedItem on every scroll call, even when
        // the text does not scroll.
        selectedMenuItem = SaveStore.selectedItem;
    }

    /**
     * Returns true if the last page of the scrolling message has been reached
     *
     * @return If last page has been reached
     */
    public static final boolean isAtEnd() {
        return atEnd;
    }

    /**
     * Wraps the title of the dialog box and fits the box onto the screen
     *
     * @param icon If the title has a picture
     * @param name The title text of the dialog box
     */
    private static void layout(Image icon, String name, String notice) {
        // Without a name, single is set and the title area shows only the icon, drawn centred.
        single = false;
        img = icon;
        // State if a title is available
        if (name == null) {
            titleLines = new String[]{""};
            single = true;
        } else {
            // The maximum number of pixels (excluding image)
            int m = GameMIDlet.DISPLAY_CANVAS_WIDTH - 1;
            // Does the title have the icons ?
            if (img != null) {
                m -= 25;
            } else {
                m -= 8;
            }
            // Obtain the wordwrapped title text
            titleLines = wrap(name, m, fmt);
        }

        title_y = 0;
        title_height = 45;
        // Finally fill position values
        if (img != null) {
            title_height = Math.max(title_height, img.getHeight() + 2);
        }
        // The box top is pushed below the title band, which is at least 45 pixels high and taller
        // if the icon needs it.
        y = Math.max(y, title_y + title_height);

        if (width == -1) {
            width = GameMIDlet.DISPLAY_CANVAS_WIDTH;
        }
        // A width of -1 means full width. Any width is then clipped so x + width stays on the
        // canvas.
        width = Math.min(width, GameMIDlet.DISPLAY_CANVAS_WIDTH - x);

        if (height == -1) {
            height = GameMIDlet.DISPLAY_CANVAS_HEIGHT;
        }

        // A strip of height_text_lines pixels is always left free below the box.
        height = Math.min(GameMIDlet.DISPLAY_CANVAS_HEIGHT - y - height_text_lines, height);

        SaveStore.repaintNeeded = true;
    }

    /**
     * This reinitializes all of the values to their defaults, so that the dialog
     * can be rendered fresh
     */
    private static void reset() {
        // Mode 0 matches no case in paint, so nothing is drawn until a show method sets a mode.
        mode = 0;
        titleLines = null;
        atEnd = false;
        current_page_number = 0;
        numMenuItems = 0;
        selectedMenuItem = 0;
        img = null;
        menuIcons = null;
        highestImage = 0;
        widestImage = 0;
        inline_images = null;
        menuLines = null;
        menuPositions = null;
        pages = null;
        maxline_width = -1;
        x = -1;
        y = -1;
        width = -1;
        height = -1;
        title_height = -1;
        title_y = -1;
        fill = -1;
        // toc is filled with -1 again, so override colors from an earlier panel do not carry over.
        for (int k = 0; k < toc.length; k++) {
            toc[k] = -1;
        }
        scrolling = false;
    }

    /**
     * Paints the visible items of a menu box
     *
     * @param g
     */
    private static void paintMenu(Graphics g) {
        paintBackground(g);
        // Only paint if a repaint is needed
        if (!SaveStore.repaintNeeded) {
            return;
        }

        int iconheight = highestImage + 2;
        int lineheight = Math.max(fmp.getHeight(), iconheight);

        g.setFont(fmp);

        int ix = x + 16 + widestImage;
        int iconx = x + 8;
        if (align == 1) {
            ix = x + (width >> 1);
        }
        int dy = y + 18 + 8;
        int listtop = dy;
        // Visible rows: the box height minus 52 pixels, divided by the row height. For example,
        // 252 - 52 = 200 over 20 pixels gives 10 rows, and rowsabove = 4.
        int listheight = height - 52;
        int visiblerows = listheight / (lineheight + 0);
        int rowsabove = (((visiblerows - 1) >> 1));
        // One row high and the halfway point should be the center line
        int targetline = lineheight, total = 0;
        boolean topgone = false;
        boolean bottomgone = false;
        int iconoffset = (lineheight - highestImage) >> 1;
        int textoffset = (lineheight - fmp.getHeight()) >> 1;

        // Calculate the total start positions of the text line
        for (int i = 0; i < numMenuItems; i++) {
            String[] itemlines = menuLines[i];
            if (i == selectedMenuItem) {
                targetline = total;
            }
            total += lineheight + ((itemlines.length - 1) * fmp.getHeight());
        }
        // Scrolls so the selected item sits rowsabove rows below the top. The offset is clamped
        // between 0 and the last full screen. With rows of 20 pixels and the selection at 160, the
        // scroll offset is 80.
        int targetpos = (targetline) - (rowsabove * lineheight);
        // Make sure pos always stays useful
        int pos = Math.max(0, Math.min(targetpos, total - (visiblerows * lineheight)));
        dy -= pos;
        for (int i = 0; i < numMenuItems; i++) {
            String[] itemlines = menuLines[i];
            if (i == selectedMenuItem) {
                g.setColor(color_pro[6]);
                if (GameMIDlet.getInstance().mode != 1) {
                    g.fillRect(x + 8,
                            dy - 5, width - 16, lineheight + ((itemlines.length - 1) * fmp.getHeight()));
                } else {
                    g.setColor(0x90C0D6);
                    g.fillRect(x + 8,
                            dy - 5, width - 16, lineheight + ((itemlines.length - 1) * fmp.getHeight()));
                }


            }

            // Obtain the color of the item
            if (menuPositions[i] == 2) {
                g.setColor(color_pro[5]);
            } else {
                g.setColor(color_pro[2]);

                if (GameMIDlet.getInstance().mode == 1 || GameMIDlet.getInstance().mode == 4) {
                    g.setColor(0x000000);
                }

                if (i == selectedMenuItem) {
                    g.setColor(color_pro[7]);

                    if (GameMIDlet.getInstance().mode == 1) {
                        g.setColor(0xFFFFFF);
                    }

                }
            }
            int an = Graphics.TOP | Graphics.HCENTER;
            if (align == 0) {
                an = Graphics.TOP | Graphics.LEFT;
            }
            for (int j = 0; j < itemlines.length; j++) {
                // Lines cut off at the top or bottom are skipped. Hidden items before the
                // selection turn on the up arrow, and hidden items after it turn on the down
                // arrow.
                if (dy < listtop || dy + lineheight > listtop + listheight) {
                    // Items outside the visible area show the scroll arrows
                    if (i < selectedMenuItem) {
                        topgone = true;
                    } else {
                        bottomgone = true;
                    }
                } else {
                    if (menuIcons[i] != null && j == 0) {
                        int iconshift = 0;
                        // In centred menus the icon moves left of the widest centred line of the
                        // item. Otherwise it stays at iconx.
                        if (align == 1) {
                            int widest = 0;
                            for (int k = 0; k < itemlines.length; k++) {
                                widest = Math.max(widest, fmp.stringWidth(itemlines[k]));
                            }
                            iconshift = ix - (widestImage + 8 + (widest >> 1));
                        }
                        g.drawImage(menuIcons[i], iconx + iconshift, dy + iconoffset - 5, Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawString(itemlines[j], ix, dy + textoffset, an);
                }

                if (j < itemlines.length - 1) {
                    dy += fmp.getHeight();
                }
            }
            dy += lineheight;
        }
        if (topgone) // draw up arrow
        {
            drawArrowUp(g, x + width / 2 - 9, y + 8, true);
        }
        if (bottomgone) // draw down arrow
        {
            drawArrowDown(g, x + width / 2 - 9, y + height - 18 - 8, false);
        }
    }

    /**
     * Paints the scrolling text of the dialog box
     *
     * @param g The graphics to paint the scrolling text onto
     */
    private static void paintText(Graphics g) {
        paintBackground(g);
        // Only paint if a repaint is needed
        if (SaveStore.repaintNeeded) {
            paintLines(g, false);
        }
    }

    /**
     * Paints the framed panel and its text
     *
     * @param g The graphics to paint the dialog onto
     */
    private static void paintPanel(Graphics g) {
        // Only paint if a repaint is needed
        if (!SaveStore.repaintNeeded) {
            return;
        }

        // Draw the background now
        int maxx = x + width;
        int maxy = y + height;
        // The last two arguments are the right and bottom edges, passed where setClip takes width
        // and height.
        g.setClip(x, y, maxx, maxy);

        // A fill of 0 leaves out the background and the border. Only the text is drawn.
        if (fill != 0) {
            if (toc[1] == -1) {
                g.setColor(color_pro[4]);
            } else {
                g.setColor(toc[1]);
            }

            g.fillRect(x, y, width, height);
            // Draw the border second
            if (toc[2] == -1) {
                g.setColor(color_pro[8]);
            } else {
                g.setColor(toc[2]);
            }

            g.drawLine(x, y, maxx, y);
            g.drawLine(maxx, y, maxx, maxy);
            g.drawLine(x, maxy, maxx, maxy);
            g.drawLine(x, y, x, maxy);
        }
        // Draw the customized text
        paintLines(g, true);
    }

    /**
     * Paints the background and the title of the dialog box
     *
     * @param g The graphics to paint the background onto
     */
    private static void paintBackground(Graphics g) {
        g.setClip(0, 0, GameMIDlet.DISPLAY_CANVAS_WIDTH, GameMIDlet.DISPLAY_CANVAS_HEIGHT);
        // App modes 1, 2 and 4 replace the title band with a white screen. In mode 2 it also needs
        // pages and img to be set, because it centres img over the page text.
        if (GameMIDlet.getInstance().mode == 2
                || GameMIDlet.getInstance().mode == 4
                || GameMIDlet.getInstance().mode == 1) {
            if (!SaveStore.repaintNeeded) {
                return;
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameMIDlet.DISPLAY_CANVAS_WIDTH, GameMIDlet.DISPLAY_CANVAS_HEIGHT);
            if (GameMIDlet.getInstance().mode == 2) {
                // Center the title image above the text and move the box below it
                int dy = ((GameMIDlet.DISPLAY_CANVAS_HEIGHT - height_text_lines) >> 1) - ((fmp.getHeight() * pages.length) >> 1);
                g.drawImage(img, GameMIDlet.DISPLAY_CANVAS_WIDTH >> 1, dy, Graphics.HCENTER | Graphics.VCENTER);
                // The text box is moved so that it starts 18 pixels above the lower half of the
                // image.
                y = dy + (img.getHeight() >> 1) - 18;
            }
            return;
        }

        // Prepare the wordwrapping options for the title
        // So now draw in the text or image title
        int dx = 9;
        g.setColor(color_pro[1]);

        if (single) {
            if (SaveStore.repaintNeeded) {
                g.drawImage(img, GameMIDlet.DISPLAY_CANVAS_WIDTH >> 1, 1 + title_y, Graphics.HCENTER | Graphics.TOP);
            }
        } // Draw the background
        else {
            // Multi-line titles paint their band on every frame because the roll animation keeps
            // changing.
            if (SaveStore.repaintNeeded || titleLines.length > 1) {
                g.fillRect(0, title_y, GameMIDlet.DISPLAY_CANVAS_WIDTH, title_height);
                if (img != null) {
                    g.drawImage(img, 1, 1 + title_y, Graphics.LEFT | Graphics.TOP);
                    dx = 26;
                }
            }
        }


        // Draw the text in either the image or text position


        if (titleLines != null) {
            int dy = title_y + ((title_height - fmt.getHeight()) >> 1);
            g.setColor(color_pro[0]);

            g.setFont(fmt);

            int anchor = Graphics.LEFT | Graphics.TOP;
            // Center the title when there is no icon
            if (img == null) {
                if (align == 1) {
                    dx = GameMIDlet.DISPLAY_CANVAS_WIDTH >> 1;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                }
            }



            if (titleLines.length > 1) {


                long passed_time = System.currentTimeMillis();
                if (start_time == 0) {
                    start_time = passed_time;
                }
                passed_time -= start_time;

                // Each line is shown for a while and then rolls up to the next one
                int set = 1500;
                int total = (set * titleLines.length) + (set / 3);
                int scroll = ((int) passed_time) % total;
                int linens = scroll / set;
                int line_scroll = scroll % set;
                if (linens < titleLines.length) {
                    // Negative for the first 1000 ms of each 1500, when the line stays still. From
                    // 0 to 499 the roll is running.
                    line_scroll -= (set - (set / 3));
                } else {
                    // In the final 500 ms slot there is no old line. The first line then rolls in
                    // from below to start the next cycle.
                    linens = -1;
                }

                int voffset = 0;
                int old_clip_x = g.getClipX();
                int old_clip_y = g.getClipY();
                int old_clip_width = g.getClipWidth();
                int old_clip_height = g.getClipHeight();
                // The title clip is saved and restored so that the rolling lines stay inside the
                // title band.
                g.setClip(0, title_y, GameMIDlet.DISPLAY_CANVAS_WIDTH, title_height);
                String old_line = null;
                if (linens >= 0) {
                    old_line = titleLines[linens];
                }
                if (line_scroll < 0) {
                    if (old_line != null) {
                        g.drawString(old_line, dx, dy, anchor);
                    }
                } else {
                    String new_line = null;
                    if (linens + 1 < titleLines.length) {
                        new_line = titleLines[linens + 1];
                    }

                    // Calculate the scroll position
                    int diff = title_height * line_scroll / (set / 3);

                    // Paint the title line
                    if (old_line != null) {

                        g.drawString(old_line, dx, dy - diff, anchor);
                    }


                    // Paint the next line below it
                    if (new_line != null) {
                        g.drawString(new_line, dx, dy + title_height - diff, anchor);
                    }
                }
                g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
            } else {
                if (SaveStore.repaintNeeded) {
                    g.drawString(titleLines[0], dx, dy, anchor);
                }
            }
        }
    }

    /**
     * This paints the current page of the text lines onto the canvas
     *
     * @param g The current paintable graphics context
     * @param status If the end arrow is painted on the last page
     */
    private static void paintLines(Graphics g, boolean status) {
        int maxx = x + width;
        int minx = x;
        int centerx = x + width / 2;
        int miny = y;
        int maxy = y + height;
        int dy = miny + 8;
        int lineheight = fmp.getHeight();


        // Text boxes (mode 2) get 8 extra pixels of left indent compared with panels.
        int dx = minx + 8 + (((mode == 2) ? 8 : 0));

        if (toc[0] == -1) {
            g.setColor(color_pro[2]);
        } else {
            g.setColor(toc[0]);
        }

        if (GameMIDlet.getInstance().mode == 2) {
            g.setColor(0x000000);
        }

        g.setFont(fmp);

        // Paint the up arrow if it has been scrolled down

        if (DialogBox.scrolling && DialogBox.current_page_number > 0) {
            drawArrowUp(g, centerx - 9, dy - 6, false);
        }

        // Paint the dialog box text lines (multple lines version)
        dy += 18;

        // Keep the text inside the dialog box
        g.setClip(minx, miny, width, height);
        for (int i = 0; i < pages[current_page_number].length; i++) {
            if (pages[current_page_number][i].indexOf("img=") == -1) {
                if (align != 1) {
                    g.drawString(pages[current_page_number][i], dx, dy, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(pages[current_page_number][i], centerx, dy, Graphics.HCENTER | Graphics.TOP);
                }
                dy += lineheight;
            } else {
                // Image tags hold the index into the inline images
                int im1 = Integer.parseInt(pages[current_page_number][i].substring(4));
                if (align != 1) {
                    g.drawImage(inline_images[im1], dx, dy, Graphics.LEFT | Graphics.TOP);
                } else {

                    g.drawImage(inline_images[im1], centerx, dy, Graphics.HCENTER | Graphics.TOP);
                }

                dy += inline_images[im1].getHeight();
            }
        }

        // Paint the end arrow on the last page
        if (atEnd) {
            if (status) {
                drawArrowDown(g, centerx - 9, maxy - 18 - 1, true);
            }
        } else {
            // Paint the arrow imgae if this page is not at its end
            if (scrolling) {
                drawArrowDown(g, centerx - 9, maxy - 18 - 1, false);
            }
        }
        // Reset the clipping region to its full value
        g.setClip(0, 0, GameMIDlet.DISPLAY_CANVAS_WIDTH, GameMIDlet.DISPLAY_CANVAS_HEIGHT);
    }

    // ========================================================================
    /**
     * Draw an up arrow at x, y
     *
     * @param g The graphics canvas to draw the arrow onto
     * @param x The x position of the arrow
     * @param y The y position of the arrow
     * @param clip If the clipping region is reset afterwards
     */
    public static final void drawArrowUp(Graphics g, int x, int y, boolean clip) {
        // Draw the clipping boundaries
        g.setClip(x, y, 18, 18);
        g.drawImage(arrows, x, y, Graphics.TOP | Graphics.LEFT);
        if (clip) {
            g.setClip(0, 0, GameMIDlet.DISPLAY_CANVAS_WIDTH, GameMIDlet.DISPLAY_CANVAS_HEIGHT);
        }
    }

    /**
     * Draw a down arrow at x, y
     *
     * @param g The graphics canvas to draw the arrow onto
     * @param x The x position of the arrow
     * @param y The y position of the arrow
     * @param clip If the end arrow is drawn instead of the down arrow
     */
    public static final void drawArrowDown(Graphics g, int x, int y, boolean clip) {
        if (clip) {
            // Show the third frame of the arrow strip
            int iy = y - 18 * 2;
            g.setClip(x, y, 18, 18);
            g.drawImage(arrows, x, iy, Graphics.TOP | Graphics.LEFT);
        } else {
            // Draw the clipping bounds
            g.setClip(x, y, 18, 18);
            g.drawImage(arrows, x, y - 18, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameMIDlet.DISPLAY_CANVAS_WIDTH, GameMIDlet.DISPLAY_CANVAS_HEIGHT);
    }

    /**
     * Wraps a text to the given width and returns its lines.
     *
     * @param lstring - The string to wrap
     * @param maxwidth - The maximum width of the text
     */
    public static final String[] wrap(String lstring, int maxwidth, Font f) {
        return wrapLines(lstring, -1, maxwidth, f)[0];
    }

    /**
     * Wraps a text into pages of lines. The text is split at spaces, at the
     * \n tag for a new line and at the \p tag for a new page. Words wider than
     * the line are split between characters. Lines holding an "img=" tag are
     * replaced by an image, whose index in the inline images is kept in the tag.
     *
     * @param lstring - The string to wrap
     * @param pageheight - The maximum height of a page, or -1 for a single page
     * @param maxwidth - The maximum width of the text
     */
    public static final String[][] wrapLines(String lstring, int pageheight, int maxwidth, Font f) {
        int lstring_len = lstring.length();
        Vector page_list = new Vector();
        Vector line = null;
        Vector imgs = new Vector();
        int pos = 0;
        int newpage_len = 0;
        int words_size = 0;
        int nl = 0;
        int page_stop = 0;
        int next;
        String words;
        do {
            boolean newpage = false;
            boolean newline = false;
            boolean charbreak = false;
            if (line == null) {
                line = new Vector();
                newpage_len = 0;
            }
            // Find the \n tag
            if (nl <= pos) {
                // "\\n" is the two-character tag (backslash then n), not a newline character. The
                // text moves past it by its length of 2.
                nl = lstring.indexOf("\\n", pos);
                if (nl == -1) { // No more \n tags .... go off to the end
                    nl = lstring_len;
                }
            }

            // Find the \p tag
            if (page_stop <= pos) {
                // "\\p" is also a two-character tag. It ends both the line and the page.
                page_stop = lstring.indexOf("\\p", pos);
                if (page_stop == -1) {
                    page_stop = lstring_len;
                }
            }

            int string_end;

            // The nearer of the two tags ends this segment. When neither is found, both equal
            // lstring_len and the segment runs to the end of the string.
            if (page_stop < nl) {
                string_end = page_stop;
                next = page_stop + "\\p".length();

                newpage = true;
                newline = true;
            } // ANOTHER \n FOUND
            else if (nl < page_stop) {
                string_end = nl;
                next = nl + "\\n".length();

                newline = true;
            } // End of the string reached, finish
            else {
                string_end = lstring_len;

                next = lstring_len;

            }

            // Find the first whitespace
            int word_stop = lstring.indexOf(' ', pos); // Failed to find  whitespace
            if (word_stop == -1) {
                word_stop = lstring_len;
            }

            // Never look past the segment end, so a word cannot run across a tag.
            word_stop = Math.min(word_stop, string_end);
            // Find the width of the string up to here
            int words_width = words_size + f.substringWidth(lstring, pos, word_stop - pos);
            // Keep finding spaces until you overshoot
            int fit_stop = -1;

            // Moves the break point forward word by word while the text measured from pos still
            // fits. fit_stop keeps the last word end that fitted, or stays -1 if even the first
            // word is too wide.
            while (words_width < maxwidth && word_stop != -1) {
                fit_stop = word_stop;

                if (word_stop == string_end) {
                    break;
                }

                word_stop = lstring.indexOf(' ', word_stop + 1);

                if (word_stop > string_end || word_stop == -1) {
                    word_stop = string_end;
                }

                words_width = words_size + f.substringWidth(lstring, pos, word_stop - pos);
            }

            if (fit_stop == -1) {
                // Not even the first word fits, break it between characters
                charbreak = true;
            } else if (fit_stop < string_end) {
                // Break the line at the last fitting whitespace
                string_end = fit_stop;
                // Adds one so the next line starts after the space at the break point, not on it.
                next = fit_stop + 1;
                newline = true;
                newpage = false;
            }
            int line_width = words_size + f.substringWidth(lstring, pos, string_end - pos);

            // Append the discovered elements
            words = lstring.substring(pos, string_end);

            // Grows the piece one character at a time and keeps the longest prefix narrower than
            // maxwidth. The remaining characters start the next line.
            if (charbreak) {
                next = pos;
                while (true) {
                    next++;
                    String word1 = lstring.substring(pos, next);
                    if (f.stringWidth(word1) < maxwidth) {
                        words = word1;
                        if (next < lstring_len) {
                            continue;
                        }
                    } else {
                        next--;
                    }
                    newline = true;
                    newpage = false;
                    break;
                }
            }

            words_size = line_width;

            // Append the discovered words data
            if (newline) {
                int lineheight;
                // A tag line such as "img=7" loads resource 7 and is rewritten to its index in
                // inline_images. If it is the first image, the line becomes "img=0". The tag must
                // start the line, because the number is read from character 4 onward.
                if (words.indexOf("img=") // this detects if it is a regular string ... or an image tag
                        != -1) {
                    Image img = Resources.loadImage(Integer.parseInt(words.substring(4)));
                    imgs.addElement(img);
                    words = "img=" + (imgs.size() - 1);
                    lineheight = img.getHeight();
                } else {
                    lineheight = f.getHeight();
                }

                // Page height exists and is exceeded
                if (pageheight != -1 && newpage_len + lineheight > pageheight) {
                    page_list.addElement(line);
                    line = new Vector();
                    // Register the new page position
                    newpage_len = 0;
                }
                line.addElement(words);
                newpage_len += lineheight;
                words = null;
                words_size = 0;
            }

            // After an explicit page tag the page is closed and line is set to null. The next pass
            // then starts a fresh page with a zero height count.
            if (newpage) {
                page_list.addElement(line);
                line = null;
            }

            pos = next;
        } while (next < lstring_len);
        // Leave the last remaining elements if a full line has not been reached
        if (line != null) {
            // Detect if the line contains image tags
            if (words != null) {
                int lineheight;
                if (words.indexOf("img=") != -1) {
                    Image img = Resources.loadImage(Integer.parseInt(words.substring(4)));
                    imgs.addElement(img);
                    words = "img=" + (imgs.size() - 1);
                    lineheight = img.getHeight();
                } else {
                    lineheight = f.getHeight();
                }

                if (pageheight != -1 && newpage_len + lineheight > pageheight) {
                    page_list.addElement(line);
                    line = new Vector();
                }
                line.addElement(words);
            }
            page_list.addElement(line);
        }

        // Turns the Vector of Vectors into arrays with one row per page and one entry per line.
        String[][] lines = new String[page_list.size()][];
        for (int i = 0; i < page_list.size(); i++) {
            Vector page = (Vector) page_list.elementAt(i);
            int page_size = page.size();
            lines[i] = new String[page_size];
            for (int j = 0; j < page_size; j++) {
                lines[i][j] = (String) page.elementAt(j);
            }
        }
        inline_images = new Image[imgs.size()];
        for (int i = 0; i < imgs.size(); i++) {
            inline_images[i] = (Image) imgs.elementAt(i);
        }
        return lines;
    }

}
