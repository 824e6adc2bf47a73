/* Stand-in for the site's commonjs.js, which can't be had here. */
