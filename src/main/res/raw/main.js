/* Stand-in for the site's main.js, which can't be had here. */
