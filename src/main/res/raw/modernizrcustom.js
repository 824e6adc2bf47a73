/* Stand-in for the site's modernizr.custom.js, which can't be had here. */
