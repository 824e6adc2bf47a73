/* Stand-in for the site's finalbundle.js, which can't be had here. */
